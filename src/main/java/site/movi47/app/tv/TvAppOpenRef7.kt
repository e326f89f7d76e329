/*
 * Adapts TvActivity.tvAppOpen into a one-argument function value with the route stack bound, so
 * callers pass only a CatalogTitle.
 */
package site.movi47.app.tv

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import site.movi47.app.data.CatalogTitle

@Suppress("FunctionName", "unused")
internal class TvAppOpenRef7(private val stack: SnapshotStateList<TvRoute>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "tvAppOpen", "tvAppOpen(Landroidx/compose/runtime/snapshots/SnapshotStateList;Lsite/movi47/app/data/CatalogTitle;)V", 0), (CatalogTitle) -> Any? {
  /**
   * Returns Unit, which fits the Any? result type; the stack and title go to tvAppOpen unchanged.
   */
  override fun invoke(p1: CatalogTitle): Unit = TvActivity.tvAppOpen(stack, p1)
}

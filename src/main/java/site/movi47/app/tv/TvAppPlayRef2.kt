/*
 * Adapts TvActivity.tvAppPlay into a six-argument function value with the activity bound, so
 * callers supply only the play arguments.
 */
package site.movi47.app.tv

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

@Suppress("FunctionName", "unused")
internal class TvAppPlayRef2(private val activity: TvActivity) : FunctionReferenceImpl(6, Intrinsics.Kotlin::class.java, "tvAppPlay", "tvAppPlay(Lsite/movi47/app/tv/TvActivity;ILjava/lang/String;Ljava/lang/Integer;Ljava/lang/Integer;Ljava/lang/String;Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function6<kotlin.Int, kotlin.String, kotlin.Int?, kotlin.Int?, kotlin.String, kotlin.String, Any?> {
  /**
   * Arguments pass through in order; the two Int? slots may be null, matching the Integer entries
   * in the signature string given to FunctionReferenceImpl.
   */
  override fun invoke(p1: Int, p2: String, p3: Int?, p4: Int?, p5: String, p6: String): Unit = TvActivity.tvAppPlay(activity, p1, p2, p3, p4, p5, p6)
}

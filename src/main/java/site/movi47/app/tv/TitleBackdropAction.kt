/*
 * On focus, writes the title's backdrop, or its poster when the backdrop is blank, into ambient,
 * then calls snapTo with the row's key.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.CatalogTitle

internal class TitleBackdropAction(
    private val title: CatalogTitle,
    private val spec: RowSpec,
    private val ambient: MutableState<String>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        ambient.value = title.backdrop.ifBlank { title.poster }
        // Uses the row's spec key rather than the title's, so every card in a row passes the same
        // key.
        snapTo(listState, scope, spec.key)
    }
}

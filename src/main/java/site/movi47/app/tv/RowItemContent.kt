/*
 * Draws a single backdrop card for the title at a given index. Focus is wired to
 * TitleBackdropAction and click to TitleOpenAction, and both are remembered so recomposition
 * reuses them.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.CatalogTitle

internal class RowItemContent(
    val items: List<CatalogTitle>,
    val listState: LazyListState,
    val scope: CoroutineScope,
    val spec: RowSpec,
    val onOpen: (CatalogTitle) -> Unit,
    val ambient: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index is expected to be within items, since RowContentBlock sets the row's count to
        // titles.size; any other index throws.
        val title = items[index]
        // Reused while title, spec, listState and scope stay equal. ambient is not a key,
        // so a cached action keeps the delegate it was built with.
        val backdrop =
            remember(title, spec, listState, scope) {
                TitleBackdropAction(
                    title = title,
                    spec = spec,
                    ambient = ambient,
                    listState = listState,
                    scope = scope,
                )
            }
        // This is rebuilt whenever onOpen or title changes, so a new callback instance produces a
        // new action.
        val open =
            remember(onOpen, title) {
                TitleOpenAction(onOpen = onOpen, title = title)
            }
        // Falls back to the poster when the backdrop string is blank, the same choice focus writes
        // into ambient.
        BackdropCard(
            image = title.backdrop.ifBlank { title.poster },
            title = title.title,
            sub = metaLine(title.year, title.isTv),
            onFocus = backdrop,
            onClick = open,
        )
    }
}

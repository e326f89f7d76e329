/*
 * Renders one catalog row by handing RowBlock a lazy-row builder with one item per title, keyed by
 * media type and id. Each item hands its drawing to RowItemContent, which gets the same state and
 * callbacks.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.CatalogTitle

internal class RowContentBlock(
    val spec: RowSpec,
    val titles: List<CatalogTitle>,
    val listState: LazyListState,
    val scope: CoroutineScope,
    val onOpen: (CatalogTitle) -> Unit,
    val ambient: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RowBlock(
            eyebrow = spec.eyebrow,
            title = spec.title,
            lazyRowContent =
                run {
                    // Prefixing the id with mediaType stops two titles that share an id but differ
                    // in media type from colliding, since lazy list keys must be unique.
                    val keyFn: (CatalogTitle) -> Any = { item -> "${item.mediaType}:${item.id}" }
                    // A null content type for every title puts all cards in one reuse pool.
                    val contentTypeFn: (CatalogTitle) -> Any? = RowItemsContentTypeDefault
                    val lazyRowContent: LazyListScope.() -> Unit = {
                        items(
                            count = titles.size,
                            key = RowItemsKey(keyFn, titles),
                            contentType = RowItemsContentType(contentTypeFn, titles),
                        ) { idx ->
                            RowItemContent(titles, listState, scope, spec, onOpen, ambient)(this, idx)
                        }
                    }
                    lazyRowContent
                },
        )
    }
}

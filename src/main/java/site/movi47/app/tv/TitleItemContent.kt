/*
 * Draws the catalog title at index as a backdrop card, using the backdrop or, if blank, the
 * poster, captioned from its year and TV flag; clicking calls onOpen with it.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import site.movi47.app.data.CatalogTitle

@Composable
internal fun LazyItemScope.TitleItemContent(
    items: List<CatalogTitle>,
    index: Int,
    onOpen: (CatalogTitle) -> Any?,
) {
    val item = items[index]
    // Falls back to the poster when the title has no backdrop
    val backdrop = item.backdrop
    val image = if (backdrop.isBlank()) item.poster else backdrop
    val title = item.title
    val caption = metaLine(item.year, item.isTv)
    val onFocus = remember { EmptyAction }
    // Keyed on onOpen and item, so a new callback or title rebuilds the action, while plain
    // recompositions reuse it.
    val open = remember(onOpen, item) { OpenTitleAction(onOpen, item) }
    BackdropCard(image, title, caption, onFocus = onFocus, onClick = open)
}

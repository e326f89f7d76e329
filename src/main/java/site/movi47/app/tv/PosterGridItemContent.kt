/*
 * Renders one 128dp-wide poster card per grid index and falls back to the backdrop when the poster
 * is blank or whitespace. Clicking the card passes its title to onOpen.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import site.movi47.app.data.CatalogTitle

/** [PosterGrid]: item content — the first card takes the focus requester when there is no header. */
internal class PosterGridItemContent(
    private val items: List<CatalogTitle>,
    private val itemsInlined: List<CatalogTitle>,
    private val header: (@Composable () -> Unit)?,
    private val first: FocusRequester,
    private val onOpen: (CatalogTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val t = items[index]
        // itemsInlined must not be empty, since first() throws on an empty list. The match uses
        // equals, so a title equal to the first of itemsInlined gets the requester only when
        // header is null.
        PosterCard(
            image = t.poster.ifBlank { t.backdrop },
            title = t.title,
            width = 128.dp,
            requester = if (t == itemsInlined.first() && header == null) first else null,
            onClick = { onOpen(t) },
        )
    }
}

/*
 * Builds the cell lambda for a lazy grid of search results: each index becomes a 128 dp poster
 * card, using the backdrop when the poster is blank.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import site.movi47.app.data.CatalogTitle

/**
 * Only the title equal (==) to the first entry of results gets firstResult; results must be
 * non-empty, since first() throws otherwise.
 */
@Composable
private fun TvSearchResultItem(
    items: List<CatalogTitle>,
    results: MutableState<List<CatalogTitle>>,
    firstResult: FocusRequester?,
    onOpen: (CatalogTitle) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = {
    val movie = items[it]
    PosterCard(
        image = movie.poster.ifBlank { movie.backdrop },
        title = movie.title,
        width = 128.dp,
        requester = if (movie == results.value.first()) firstResult else null,
        onClick = { onOpen(movie) },
    )
}

/*
 * Draws the recommendations block of a detail screen as one lazy-list item: a heading that names
 * the current title, then a horizontal row of recommended titles. Selecting a card passes that
 * title to onOpen.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.TitleDetails

internal class TvDetailRecommendations(
    private val details: TitleDetails,
    private val onOpen: (CatalogTitle) -> Any?,
) : @Composable (LazyItemScope) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Column(Modifier.padding(top = 30.dp)) {
            RowHeading("IF YOU LIKE THIS", "More like ${details.title}")
            // focusRestorer sends focus back to the card that last held it when the row is entered
            // again, instead of starting at the first card.
            LazyRow(
                modifier = Modifier.focusRestorer(),
                contentPadding = PaddingValues(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val recommendations = details.recommendations
                // Keys join media type and id, so a film and a series that share an id stay
                // distinct. Content type is null for every entry.
                items(
                    recommendations.size,
                    TitleItemKeys({ "${it.mediaType}:${it.id}" }, recommendations),
                    TitleItemContentTypes({ null }, recommendations),
                ) { index ->
                    TitleItemContent(recommendations, index, onOpen)
                }
            }
        }
    }
}

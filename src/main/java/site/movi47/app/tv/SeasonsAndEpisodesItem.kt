/*
 * Renders a title's seasons-and-episodes section: a heading, a row of season cards, then a row of
 * episode cards. Clicking a season card writes its number into seasonState. That value drives the
 * heading, the card highlight, and the season each episode card labels and plays. The episode list
 * comes from episodesState, which this code only reads. Each episode card shows progress from
 * resumeState and passes id, type, season, episode number, title and art to onPlay.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.ProgressItem
import site.movi47.app.data.TitleDetails
import site.movi47.app.data.fractionFor
import site.movi47.app.ui.GraySoft
import site.movi47.app.ui.MoviFilmRed

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun LazyItemScope.SeasonsAndEpisodesItem(
    details: TitleDetails,
    art: String,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    id: Int,
    type: String,
    seasonState: MutableIntState,
    episodesState: MutableState<List<EpisodeRef>>,
    resumeState: MutableState<ProgressItem?>,
) {
    Column(modifier = Modifier.padding(top = 30.dp)) {
        // The subtitle follows seasonState, so after clicking the card for season 3 it reads
        // Season 3.
        RowHeading("SEASONS & EPISODES", "Season " + seasonState.intValue)
        // focusRestorer sends D-pad focus back to the previously focused card when focus re-enters
        // the row, rather than to the first card.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Season numbers serve as item keys, so they must be unique within details.seasons;
            // LazyRow rejects duplicate keys.
            items(details.seasons, key = { it.number }) { season ->
                val selected = seasonState.intValue == season.number
                // The selected season gets a MoviFilmRed container and white text; every other
                // season is transparent with GraySoft text.
                Card(
                    onClick = { seasonState.intValue = season.number },
                    modifier = Modifier.sizeIn(minHeight = 124.dp, maxWidth = 180.dp),
                    colors = CardDefaults.colors(
                        containerColor = if (selected) MoviFilmRed else Color.Transparent,
                    ),
                ) {
                    Column(modifier = Modifier.padding(18.dp)) {
                        Text(
                            text = "Season " + season.number,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (selected) Color.White else GraySoft,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Blank overviews are skipped, so those cards hold only the title line and
                        // shrink toward the 124dp minimum height.
                        if (season.overview.isNotBlank()) {
                            Text(
                                text = season.overview,
                                modifier = Modifier.padding(top = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = GraySoft,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys combine the selected season with the episode number so they stay unique across seasons
            items(episodesState.value, key = { seasonState.intValue.toString() + "x" + it.number }) { episode ->
                val selectedSeason = seasonState.intValue
                // A blank still falls back to the title art. The caption joins season and episode,
                // so season 2 episode 5 reads 2x5. Progress is the fraction resumeState holds for
                // this exact type, id, season and episode. The click captures selectedSeason as
                // read during composition.
                BackdropCard(
                    if (episode.still.isBlank()) art else episode.still,
                    episode.title,
                    selectedSeason.toString() + "x" + episode.number,
                    progress = resumeState.value.fractionFor(type, id, selectedSeason, episode.number),
                    onFocus = {},
                    onClick = { onPlay(id, type, selectedSeason, episode.number, details.title, art) },
                )
            }
        }
    }
}

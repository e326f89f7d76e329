/*
 * Renders one episode card at a list index, labelling it with number, title and duration, and
 * marking the episode where playback was last left off with resume progress. The resume data and
 * selected season are read from shared state, so the card redraws when either changes. Its click
 * callback is a PlayAction that reads the season only when clicked.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.ProgressItem
import site.movi47.app.data.TitleDetails

internal class EpisodeItemContent(
    private val items: List<EpisodeRef>,
    private val onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    private val id: Int,
    private val type: String,
    private val details: TitleDetails,
    private val art: String,
    private val resume: MutableState<ProgressItem?>,
    private val seasonState: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ref = items[index]
        val r = resume.value
        // True for the episode where playback was last left off
        val resumeHere = r != null && r.season == seasonState.intValue && r.episode == ref.number
        // Falls back to the title's art when the episode still is null or blank.
        val still = ref.still?.takeIf { !it.isNullOrBlank() } ?: art
        // A null or blank title becomes "Episode N". Duration appears only when positive, so 45
        // gives "45 min". A stored progress of 40 becomes 0.4.
        BackdropCard(
            image = still,
            title = "E${ref.number} · ${
                ref.title.takeIf { !it.isNullOrBlank() } ?: "Episode ${ref.number}"
            }",
            sub = listOfNotNull(
                ref.duration?.takeIf { it > 0 }?.let { "$it min" },
                "Continue here".takeIf { resumeHere },
            ).joinToString("  ·  "),
            width = 220.dp,
            progress = if (resumeHere) (r?.progress ?: 0) / 100f else null,
            onFocus = NoOpAction,
            onClick = remember(onPlay, id, type, ref, details, art) {
                // seasonState is not a key because PlayAction reads its current value when
                // clicked.
                PlayAction(
                    onPlay = onPlay,
                    id = id,
                    type = type,
                    ep = ref,
                    details = details,
                    art = art,
                    seasonState = seasonState,
                )
            },
        )
    }
}

/*
 * Adds one card per progress entry to a lazy list, working out the artwork, title and subtitle for
 * each entry and passing them to BackdropCard along with the focus and click handlers.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.ProgressItem

// "Continue watching" rail: focusing a card sets the ambient backdrop and
// snaps the column to the rail; clicking resumes playback.
internal fun LazyListScope.continueWatchingItems(
    progress: List<ProgressItem>,
    list: LazyListState,
    scope: CoroutineScope,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    ambient: MutableState<String>,
    snapTo: (String) -> Unit,
) {
    items(progress) { p ->
        val art = (p.backdrop ?: "").ifBlank { p.poster ?: "" }
        val title = (p.title ?: "").ifBlank { "Untitled" }
        // For TV entries a missing season or episode shows as 1, so a null season and episode 3
        // reads "S1 · E3"; movies get no prefix.
        val episodeTag = if (p.isTv) "S${p.season ?: 1} \u00b7 E${p.episode ?: 1}  \u00b7  " else ""
        // Integer division drops partial minutes, and the floor of 1 avoids showing zero, so 150
        // seconds reads "2 min left" and 30 seconds reads "1 min left".
        val subtitle = episodeTag + (p.remainingSec / 60).coerceAtLeast(1L) + " min left"
        // The stored progress is a percentage and is scaled to a fraction here, so 45 becomes
        // 0.45.
        BackdropCard(
            art,
            title,
            subtitle,
            progress = p.progress / 100f,
            onFocus = {
                ambient.value = art
                snapTo("continue")
            },
            onClick = { onPlay(p.idInt, p.mediaType, p.season, p.episode, p.title ?: "", art) },
        )
    }
}

/*
 * Renders the text and action block of a TV detail item: an eyebrow, the title, a meta line, an
 * optional tagline, the overview, a cast line, then Play and My List buttons. The caller owns the
 * resume and inList states. Play reads resume to choose its label and the episode it starts. My
 * List flips inList and writes the change through MyListRepository on an IO coroutine. Both
 * buttons scroll the list back to item 0 when focused, so this block stays in view.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import site.movi47.app.data.MyListRepository
import site.movi47.app.data.ProgressItem
import site.movi47.app.data.TitleDetails
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.ink3
import site.movi47.app.ui.titleSerif
import site.movi47.app.ui.violetLight

/**
 * The onPlay arguments are id, type, season, episode, title and art. Season and episode are null
 * for movies and at least 1 for series.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.TvDetailItemContent(
    details: TitleDetails,
    playReq: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    id: Int,
    type: String,
    art: String,
    resume: MutableState<ProgressItem?>,
    inList: MutableState<Boolean>,
) {
    // The block takes 60% of the available width, leaving the rest of the row free.
    Column(Modifier.fillMaxWidth(0.6f)) {
        val eyebrow = if (details.isTv) {
            "MOVI47 · SERIES"
        } else {
            "MOVI47 · FEATURE PRESENTATION"
        }
        Text(
            eyebrow,
            color = violetLight,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.5.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            details.title,
            color = ink1,
            fontSize = 44.sp,
            fontFamily = titleSerif,
            lineHeight = 48.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Spacer(Modifier.height(10.dp))
        // listOfNotNull drops missing or blank parts so no stray separators appear. For example,
        // score "87%", year "2021", a series with two seasons and genres Drama, Crime, Thriller
        // and War give "87% match  ·  2021  ·  2 seasons  ·  Drama / Crime / Thriller".
        val meta = listOfNotNull(
            details.score.takeUnless { s -> s.isBlank() }?.let { label -> if (label.endsWith("%")) "$label match" else label },
            details.year.takeUnless { y -> y.isBlank() },
            if (details.isTv) {
                // An empty seasons list still reads "1 season" rather than "0 seasons".
                val sc = details.seasons.size.coerceAtLeast(1)
                "$sc season${if (sc != 1) "s" else ""}"
            } else {
                // Runtime is split into hours and minutes, so 135 becomes "2h 15m" and 45 becomes
                // "0h 45m". Zero or negative runtimes drop out of the line.
                details.runtime.takeIf { m -> m > 0 }?.let { m -> "${m / 60}h ${m % 60}m" }
            },
            details.genres.take(3).joinToString(" / ").takeUnless { g -> g.isBlank() },
        ).joinToString("  ·  ")
        Text(
            meta,
            color = ink2,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The spacer sits inside the check, so a blank tagline leaves no gap behind.
        if (details.tagline.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "“" + details.tagline + "”",
                color = ink3,
                fontSize = 14.sp,
                fontFamily = titleSerif,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            details.overview,
            color = ink2,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
        // At most four names are shown, and the line is cut to one line with an ellipsis.
        if (details.cast.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Starring " + details.cast.take(4).joinToString(", ") { c -> c.name },
                color = ink3,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(22.dp))
        // On a narrow phone My List wraps below Play instead of being squeezed.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The value is read once per composition. The click handler below uses this same item,
            // so the label and the episode that starts always agree.
            val item = resume.value
            // A missing season or episode in the saved progress is shown as 1, which matches what
            // the click handler sends.
            val playLabel = if (item != null && details.isTv) {
                "Resume S${item.season ?: 1} · E${item.episode ?: 1}"
            } else if (item != null) {
                "Resume"
            } else if (details.isTv) {
                "Play S1 · E1"
            } else {
                "Play"
            }
            // playReq is attached here, so callers can move focus onto Play.
            TvButton(
                playLabel,
                Icons.Rounded.PlayArrow,
                true,
                playReq,
                onFocus = { scope.launch { listState.animateScrollToItem(0) } },
            ) {
                // A series starts from the saved episode, or from S1 E1 when there is no progress.
                if (details.isTv) {
                    onPlay(
                        id,
                        type,
                        item?.season ?: 1,
                        item?.episode ?: 1,
                        details.title,
                        art,
                    )
                } else {
                    onPlay(
                        id,
                        type,
                        null,
                        null,
                        details.title,
                        art,
                    )
                }
            }
            val listLabel = if (inList.value) "In My List" else "My List"
            val listIcon = if (inList.value) Icons.Rounded.Check else Icons.Rounded.Add
            TvButton(
                listLabel,
                listIcon,
                onFocus = { scope.launch { listState.animateScrollToItem(0) } },
            ) {
                // Flip the state right away, then persist the change in the background.
                val wasInList = inList.value
                // wasInList is taken before the flip, so the repository call matches the change
                // the user just made.
                inList.value = !wasInList
                // Repository work runs on the IO dispatcher, off the main thread, while the UI
                // already shows the new state.
                scope.launch(Dispatchers.IO) {
                    if (wasInList) {
                        MyListRepository.remove(id, type)
                    } else {
                        MyListRepository.add(id, type, details)
                    }
                }
            }
        }
    }
}

package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.movi47.app.data.ProgressItem

// "Continue watching" row built from the user's progress items.
internal class ContinueRowBlock(
    private val progress: List<ProgressItem>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onPlay: (Int, String, Int, Int, String, String) -> Unit,
    private val ambientDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RowBlock(
            eyebrow = "YOUR PRIVATE SCREENING ROOM",
            title = "Continue watching",
            lazyRowContent =
                run {
                    // Key joins media type and id, so a movie and a show sharing tmdbId 42 get
                    // distinct keys "movie:42" and "tv:42". Keys within one lazy row must be
                    // unique.
                    val keyFn: (ProgressItem) -> Any = { item -> "${item.mediaType}:${item.tmdbId}" }
                    // Every card reports a null content type, so all cards in this row share one
                    // reuse pool.
                    val contentTypeFn: (ProgressItem) -> Any? = { null }
                    val items = progress
                    // Locals shadow the properties so the row lambda captures these values
                    // directly.
                    val onPlay = onPlay
                    val listState = listState
                    val scope = scope
                    val ambientDelegate = ambientDelegate
                    val lazyRowContent: LazyListScope.() -> Unit = {
                        items(
                            count = items.size,
                            key = { i: Int -> keyFn(items[i]) },
                            contentType = { i: Int -> contentTypeFn(items[i]) },
                        ) { idx ->
                            val item = items[idx]
                            // A blank backdrop falls back to the poster. The same string feeds the
                            // card image and the ambient background on focus.
                            val backdrop = item.backdrop.ifBlank { item.poster }
                            // Example: a tv item at season 2, episode 5 with a year gives "S2 E5 ·
                            // " then the year. A movie with a blank year gives "".
                            val meta = buildString {
                                if (item.mediaType == "tv") {
                                    append("S${item.season} E${item.episode}")
                                }
                                if (item.year.isNotBlank()) {
                                    // The separator is added only when a season/episode part
                                    // precedes the year.
                                    if (isNotEmpty()) append(" · ")
                                    append(item.year)
                                }
                            }
                            // No progress bar is shown. Only movies get the RESUME badge. Focusing
                            // any card scrolls the outer list to item 0.
                            BackdropCard(
                                imageUrl = backdrop,
                                title = item.title,
                                meta = meta,
                                progress = null,
                                badge = "RESUME".takeIf { item.mediaType == "movie" },
                                onFocused = {
                                    ambientDelegate.value = backdrop
                                    scope.launch { listState.animateScrollToItem(0) }
                                },
                                onClick = {
                                    onPlay(
                                        item.tmdbId,
                                        item.mediaType,
                                        item.season,
                                        item.episode,
                                        item.title,
                                        item.poster,
                                    )
                                },
                            )
                        }
                    }
                    lazyRowContent
                },
        )
    }
}

package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.ProgressItem

// "Continue watching" row built from the user's progress items.
internal class ContinueRowBlock(
    private val progress: List<ProgressItem>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    private val ambient: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RowBlock(
            eyebrow = "YOUR PRIVATE SCREENING ROOM",
            title = "Continue watching",
            lazyRowContent = {
                // The cards come from continueWatchingItems, which reads ProgressItem as the
                // backend sends it; focusing one snaps the column to this row ("continue").
                continueWatchingItems(progress, listState, scope, onPlay, ambient) { key ->
                    snapTo(listState, scope, key)
                }
            },
        )
    }
}

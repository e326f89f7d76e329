/*
 * Waits 280 ms, then animates the lazy list to its first item.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

suspend fun scrollListToStart(listState: LazyListState) {
    delay(280)
    listState.animateScrollToItem(0)
}

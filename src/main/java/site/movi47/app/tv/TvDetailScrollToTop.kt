/*
 * Suspends for 280 milliseconds, then animates the list back to its first item.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

internal suspend fun scrollToTopAfterDelay(listState: LazyListState) {
    delay(280)
    listState.animateScrollToItem(0)
}

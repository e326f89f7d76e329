/*
 * Waits 200 ms, then requests focus, ignoring any exception the request throws.
 */
package site.movi47.app.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(firstSel: FocusRequester) {
  delay(200)
  runCatching {
    firstSel.requestFocus()
  }
}

/*
 * When its effect is disposed, reports the player's current position and duration to the callback,
 * each divided by 1000.
 */
package site.movi47.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Best-effort flush of progress when the player leaves composition. */
internal class ProgressDisposable(
    private val controller: PlayerController,
    private val onProgress: (positionSec: Long, durationSec: Long) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        val d = controller.duration
        val p = controller.player.currentPosition
        // Nothing is reported unless both values are positive, and integer division truncates, so
        // 90500 becomes 90.
        if (d > 0 && p > 0) onProgress(p / 1000, d / 1000)
    }
}

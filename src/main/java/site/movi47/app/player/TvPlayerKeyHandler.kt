/*
 * Maps a key event to a player action and returns whether the event was consumed, checking keys in
 * a fixed order. Back and Escape are consumed on both edges, and only the key-up edge triggers
 * back. Every other key acts only on key-down, which also stamps the shared lastKey time. Media
 * keys act whatever is on screen. Center, enter and arrow keys act only while the overlay flag is
 * false and the panel value is null.
 */
package site.movi47.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The full D-pad / media-key contract of the TV player, in priority order. */
internal class TvPlayerKeyHandler(
    private val controller: PlayerController,
    private val onBack: () -> Unit,
    private val panel: MutableState<String?>,
    private val lastKey: MutableLongState,
    private val overlay: MutableState<Boolean>,
    private val seekFlash: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key
        if (key == Key.Back || key == Key.Escape) {
            // Consume both edges; close/exit on key-up only.
            if (event.type == KeyEventType.KeyUp) back(onBack, panel)
            return true
        }
        // Key-up events of non-back keys return false here, before lastKey is touched, so only
        // key-downs refresh it.
        if (event.type != KeyEventType.KeyDown) return false
        val now = System.currentTimeMillis()
        lastKey.longValue = now
        return when {
            key == Key.MediaPlayPause || key == Key.MediaPlay || key == Key.MediaPause -> {
                controller.playPause()
                show(overlay, lastKey)
                true
            }
            // Media fast-forward and rewind pass ±30_000 to seek, three times the ±10_000 that
            // D-pad left and right pass below.
            key == Key.MediaFastForward -> { seek(controller, overlay, lastKey, seekFlash, 30_000L); true }
            key == Key.MediaRewind -> { seek(controller, overlay, lastKey, seekFlash, -30_000L); true }
            // While the overlay or a panel is up, the keys below are not consumed here.
            overlay.value || panel.value != null -> false
            key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                controller.playPause(); show(overlay, lastKey); true
            }
            key == Key.DirectionLeft -> { seek(controller, overlay, lastKey, seekFlash, -10_000L); true }
            key == Key.DirectionRight -> { seek(controller, overlay, lastKey, seekFlash, 10_000L); true }
            // Up and down only call show and never seek or toggle playback.
            key == Key.DirectionUp || key == Key.DirectionDown -> { show(overlay, lastKey); true }
            else -> false
        }
    }
}

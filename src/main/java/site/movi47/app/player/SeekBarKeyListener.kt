package site.movi47.app.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the [SeekBar] composable: left/right scrub, center/enter commits the scrub
 * (or toggles playback when nothing is being scrubbed), down commits and leaves the bar.
 *
 * The step grows with the number of consecutive left/right presses (key-up resets the counter):
 *   1–6 presses    → 10s
 *   7–15 presses   → 30s
 *   16+ presses    → 60s
 * Key-up events are never consumed, and neither are keys not listed here.
 */
internal class SeekBarKeyListener(
  private val controller: PlayerController,
  private val onActive: () -> Unit,
  private val onDown: () -> Unit,
  private val repeat: MutableIntState,
  private val scrub: MutableState<Long?>,
  private val dur: Long,
) : (KeyEvent) -> Boolean {
  override fun invoke(ke: KeyEvent): Boolean {
    // Key-up is never consumed and resets the counter, so holding a key keeps growing the step
    // through repeated key-downs, while a release starts over at 10s.
    if (ke.type == KeyEventType.KeyUp) {
      repeat.intValue = 0
      return false
    }

    // Any other event type passes through unhandled.
    if (ke.type != KeyEventType.KeyDown) return false

    // The more consecutive presses, the bigger the jump.
    return when (ke.key) {
      Key.DirectionLeft -> {
        repeat.intValue += 1
        // The counter is bumped first, so press 7 is the first 30s step and press 16 the first 60s
        // step.
        val amt = when {
          repeat.intValue > 15 -> 60_000L // ~1 min
          repeat.intValue > 6 -> 30_000L // ~30s
          else -> 10_000L // 10s — precise
        }
        // The first press starts from the live position; later presses build on the pending scrub,
        // so jumps add up without seeking the player.
        val cur = scrub.value ?: controller.player.currentPosition
        scrub.value = (cur - amt).clampMs(dur)
        onActive()
        true
      }

      Key.DirectionRight -> {
        repeat.intValue += 1
        val amt = when {
          repeat.intValue > 15 -> 60_000L
          repeat.intValue > 6 -> 30_000L
          else -> 10_000L
        }
        val cur = scrub.value ?: controller.player.currentPosition
        scrub.value = (cur + amt).clampMs(dur)
        onActive()
        true
      }

      Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
        // With a pending scrub, Enter commits it instead of toggling playback.
        if (scrub.value != null) {
          commitScrub(scrub, controller)
        } else {
          controller.playPause()
        }
        onActive()
        true
      }

      Key.DirectionDown -> {
        // This is called even when scrub is null.
        commitScrub(scrub, controller)
        onDown()
        true
      }

      else -> false
    }
  }
}

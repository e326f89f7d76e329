/*
 * Tests the remote-key rules of TvPlayerKeyHandler and SeekBarKeyListener directly, using a
 * PlayerController whose player has no media, so seeks change only the reported position. The
 * handler gets state holders for the open panel, the overlay flag and the flash text, plus a leave
 * callback counted in left. After each key the tests read those holders and the player. Keys are
 * built from Android key events and fed straight to the handlers. Their Boolean result says
 * whether the key was consumed.
 */
package site.movi47.app.player

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote's rules on a player with nothing loaded (seeks still move its position). */
@RunWith(RobolectricTestRunner::class)
class PlayerKeysTest {
    private val controller = PlayerController(ApplicationProvider.getApplicationContext())
    private val player = controller.player
    private val panel = mutableStateOf<String?>(null)
    private val overlay = mutableStateOf(false)
    private val flash = mutableStateOf<String?>(null)
    /**
     * Counts calls to the leave callback the handler was given.
     */
    private var left = 0
    private val keys = TvPlayerKeyHandler(controller, { left++ }, panel, mutableLongStateOf(0L), overlay, flash)

    private fun down(code: Int) = KeyEvent(android.view.KeyEvent(ACTION_DOWN, code))
    private fun up(code: Int) = KeyEvent(android.view.KeyEvent(ACTION_UP, code))

    /**
     * Each test instance builds its own controller, so its player is released after every test.
     */
    @After fun release() = player.release()

    @Test fun centrePlaysPausesAndArrowsAndMediaKeysSeek() {
        player.seekTo(60_000)
        assertTrue(keys(down(KEYCODE_DPAD_CENTER)))
        assertTrue(player.playWhenReady)
        assertTrue(overlay.value)
        // With the overlay up, the arrows go on to the focused control; media keys still act.
        assertFalse(keys(down(KEYCODE_DPAD_RIGHT)))
        assertTrue(keys(down(KEYCODE_MEDIA_FAST_FORWARD)))
        assertEquals(90_000, player.currentPosition)
        keys(down(KEYCODE_MEDIA_REWIND))
        assertEquals(60_000, player.currentPosition)
        // Reset before each arrow so the arrow seeks the player instead of being passed on to a
        // focused control.
        overlay.value = false
        keys(down(KEYCODE_DPAD_RIGHT))
        assertEquals(70_000, player.currentPosition)
        assertEquals("+10s", flash.value)
        overlay.value = false
        keys(down(KEYCODE_DPAD_LEFT))
        assertEquals(60_000, player.currentPosition)
        overlay.value = false
        keys(down(KEYCODE_DPAD_CENTER))
        // Centre with the overlay down pauses again, so centre toggles playback.
        assertFalse(player.playWhenReady)
    }

    @Test fun backClosesThePanelFirstThenLeaves() {
        panel.value = "server"
        assertTrue(keys(down(KEYCODE_BACK)))
        assertEquals("server", panel.value)
        // The panel closes on the key's release, not its press, and leave is not called while a
        // panel was open.
        keys(up(KEYCODE_BACK))
        assertNull(panel.value)
        assertEquals(0, left)
        keys(down(KEYCODE_BACK)); keys(up(KEYCODE_BACK))
        assertEquals(1, left)
    }

    @Test fun seekBarScrubsInGrowingStepsAndCommitsOnCentre() {
        val count = mutableIntStateOf(0)
        val scrub = mutableStateOf<Long?>(null)
        var downs = 0
        val bar = SeekBarKeyListener(controller, {}, { downs++ }, count, scrub, 3_600_000)
        // Presses 1-6 step 10 s, 7-15 step 30 s, 16 on 60 s; the player waits for the commit.
        repeat(16) { bar(down(KEYCODE_DPAD_RIGHT)) }
        // 6 × 10 s + 9 × 30 s + 1 × 60 s = 60 + 270 + 60 = 390 s, held only in scrub.
        assertEquals(390_000L, scrub.value)
        assertEquals(0, player.currentPosition)
        // Releasing the key starts over at 10 s.
        assertFalse(bar(up(KEYCODE_DPAD_RIGHT)))
        bar(down(KEYCODE_DPAD_LEFT))
        assertEquals(380_000L, scrub.value)
        bar(down(KEYCODE_DPAD_CENTER))
        // Centre commits the pending scrub as a seek and clears it; playWhenReady stays false, as
        // before the commit.
        assertEquals(380_000, player.currentPosition)
        assertNull(scrub.value)
        assertFalse(player.playWhenReady)
        // Nothing pending: centre plays or pauses.
        bar(down(KEYCODE_DPAD_CENTER))
        assertTrue(player.playWhenReady)
        // Down commits and leaves the bar.
        bar(down(KEYCODE_DPAD_LEFT)); bar(down(KEYCODE_DPAD_DOWN))
        // Left steps 10 s from the committed 380_000 to 370_000, and Down commits it before
        // calling the down callback once.
        assertEquals(370_000, player.currentPosition)
        assertEquals(1, downs)
        repeat(50) { bar(down(KEYCODE_DPAD_LEFT)) }
        // Fifty more 10 s steps would go far below zero; the scrub is held at 0.
        assertEquals(0L, scrub.value)
    }
}

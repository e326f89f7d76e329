/*
 * Runs the real player activity under Robolectric against the stub backend, with fake codecs and a
 * shadowed media clock and audio track. launch builds the launch intent through launchPlayer,
 * captures it with a wrapping context and starts the activity from it. until then steps Compose
 * frames and the main looper in small slices so the player's work moves on. player and requested
 * read the live player and the backend's recorded requests. Tests set up server state first, then
 * drive the player with remote keys and poll for requests, positions and tracked events.
 */
package site.movi47.app.player

import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import site.movi47.app.StubRule
import site.movi47.app.data.Analytics
import site.movi47.app.data.Net
import site.movi47.device.FakeCodecs
import site.movi47.device.MediaClockShadow
import site.movi47.device.PacedAudioTrack
import site.movi47.stub.BackendStub

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaClockShadow::class, PacedAudioTrack::class])
class PlayerActivityTest {
    /**
     * Order 0 puts this rule outside the compose rule, so its setup runs first and its teardown
     * last.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<PlayerActivity>

    @After fun close() = scenario.close()

    /** Opens the player with the intent [launchPlayer] builds, as Play on a detail does. */
    private fun launch() {
        // Makes decoders for these two MIME types (H.264 video, AAC audio) available, so playback
        // can reach READY.
        FakeCodecs.register("video/avc", "audio/mp4a-latm")
        var sent: Intent? = null
        // startActivity only records the intent, so launchPlayer's intent is used exactly as
        // built; sent!! fails the test if launchPlayer never calls startActivity.
        val context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun startActivity(intent: Intent) { sent = intent }
        }
        launchPlayer(context, 1001, "movie", null, null, "Abyss Runner", "")
        scenario = ActivityScenario.launch(sent!!)
    }

    /** Steps a frame of compose time and 10 ms of fake time (the player's thread runs on it) until [cond], for at most 20 s of real time. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // Checked before each step, so a condition that never holds fails with "timed out"
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real 1 ms sleep lets threads outside the main looper run between steps.
            Thread.sleep(1)
        }
    }

    private fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
    /**
     * Reads the player on the main thread through onActivity; either !! fails if no PlayerView or
     * player is attached yet.
     */
    private fun player(): Player { var p: Player? = null; scenario.onActivity { p = find(it.window.decorView)!!.player }; return p!! }
    private fun requested(path: String) = BackendStub.recorded.filter { it.path == path }

    /** Remote keys (Android key codes), each after the panel/overlay focus delay. */
    private fun press(vararg keys: Int) = keys.forEach { k ->
        compose.mainClock.advanceTimeBy(300)
        compose.onRoot().performKeyInput { pressKey(Key(k)) }
        compose.waitForIdle()
    }

    @Test fun playsFromResumeSwitchesServerAndSubtitlesAndSavesProgressOnBack() {
        runBlocking(Dispatchers.IO) {
            Net.api.signIn("viewer@example.com", "password1")
            Net.api.recordProgress(1001, "movie", null, null, 30, 120, "Abyss Runner", "", "")
        }
        launch()
        until { player().playbackState == Player.STATE_READY }
        assertEquals(1, requested("/api/streams/movie/1001").size)
        val media = requested("/media/movie-1001-a.wav").first()
        assertTrue(media.headers.getValue("Referer").endsWith("/watch/movie/1001"))
        // The stand-in answers 403 without the stream's token, so READY also shows it was sent.
        assertNotNull(media.headers[BackendStub.TOKEN_HEADER])
        // Saved progress of 30 out of 120 makes playback start at 30_000 ms or later.
        assertTrue(player().currentPosition >= 30_000)

        // Down to the buttons, open Servers, move to Server 2 and take it.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Needs both a request for the second server's media and a position of at least 32_000 ms,
        // the value later checked on the server.
        until { requested("/media/movie-1001-b.wav").isNotEmpty() && player().currentPosition >= 32_000 }
        // Then Subtitles (right of Servers): Off is marked, English is next.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        until { requested("/subs/movie-1001-en.vtt").isNotEmpty() }

        press(KEYCODE_BACK)
        // Back alone finishes the activity; moving to DESTROYED then runs its teardown.
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.moveToState(Lifecycle.State.DESTROYED)
        // Polled, because the saved position can reach the server some time after destroy.
        until { Net.api.resumeMs(1001, "movie", null, null) >= 32_000 }
    }

    @Test fun hlsServerThatCannotLoadFallsToTheNextAndSendsPlayError() {
        // Puts an HLS server first in the stream list; it cannot load, so playback must move on to
        // the a.wav media.
        BackendStub.hlsFirst = true
        launch()
        until { requested("/media/movie-1001-a.wav").isNotEmpty() }
        // Sends the buffered analytics events now, so play_error can reach the stub's tracked
        // list.
        Analytics.flush()
        until { BackendStub.tracked.any { "play_error" in it && "hlsbox" in it } }
    }
}

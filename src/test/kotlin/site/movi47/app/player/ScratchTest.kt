package site.movi47.app.player

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Clock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import site.movi47.app.StubRule
import site.movi47.device.MediaClockShadow
import site.movi47.device.PacedAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaClockShadow::class, PacedAudioTrack::class])
class ScratchTest {
    @get:Rule val stub = StubRule()
    @Test fun t() {
        val sb = StringBuilder()
        val n0 = Clock.DEFAULT.nanoTime(); val e0 = android.os.SystemClock.elapsedRealtimeNanos()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        sb.append("clock d=${(Clock.DEFAULT.nanoTime() - n0) / 1_000_000} fake d=${(android.os.SystemClock.elapsedRealtimeNanos() - e0) / 1_000_000}\n")
        val c = PlayerController(ApplicationProvider.getApplicationContext())
        val base = System.getProperty("movi47.base")
        val s = site.movi47.app.data.Net.api.streams("movie", 1001).streams[0]
        site.movi47.app.data.Net.playbackHeaders.set(s)
        c.player.setMediaItem(MediaItem.fromUri(s.url)); c.player.prepare(); c.player.play()
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); shadowOf(c.player.playbackLooper).idle(); Thread.sleep(1)
            if (it % 25 == 0) sb.append("${android.os.SystemClock.elapsedRealtime()}:${c.player.playbackState}:${c.player.currentPosition} ") }
        throw AssertionError(sb.toString())
    }
}

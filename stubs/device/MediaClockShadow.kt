// Device stand-in: a Robolectric shadow giving media3's system clock Robolectric's fake time.
package site.movi47.device

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** media3's clock reads System.nanoTime() (real time under Robolectric) beside SystemClock's fake time, so
 *  playback would run on two clocks. Listed in `@Config(shadows = [MediaClockShadow::class, PacedAudioTrack::class])`. */
@Implements(androidx.media3.common.util.SystemClock::class)
class MediaClockShadow {
    @Implementation
    fun nanoTime(): Long = android.os.SystemClock.elapsedRealtimeNanos()
}

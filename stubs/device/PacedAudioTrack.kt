// Device stand-in: a Robolectric AudioTrack shadow that plays audio at the pace of Robolectric's fake clock.
package site.movi47.device

import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's ShadowAudioTrack reports every written frame as played at once, so ExoPlayer races through
 *  audio. This caps the play head at what fake time since play() allows. Use with [MediaClockShadow]. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject @JvmField var track: AudioTrack? = null
    private var base = 0L          // frames played before the current play() run
    private var startMs = -1L      // fake time of the current play(), -1 when not playing

    private fun paced(): Long = base + if (startMs < 0) 0 else (SystemClock.elapsedRealtime() - startMs) * track!!.sampleRate / 1000

    @Implementation override fun getPlaybackHeadPosition(): Int = minOf(super.getPlaybackHeadPosition().toLong(), paced()).toInt()
    @Implementation override fun play() { super.play(); startMs = SystemClock.elapsedRealtime() }
    @Implementation fun pause() {
        base = getPlaybackHeadPosition().toLong(); startMs = -1
        Shadow.directlyOn<Any, AudioTrack>(track!!, AudioTrack::class.java, "pause")
    }
    @Implementation override fun flush() { super.flush(); base = 0; if (startMs >= 0) startMs = SystemClock.elapsedRealtime() }
    /** No AudioTimestamp (the native stub would "succeed" with zeros): ExoPlayer then samples the head position. */
    @Implementation fun getTimestamp(ts: AudioTimestamp): Boolean = false
}

package site.movi47.app.player

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import site.movi47.app.data.Net

/** The ExoPlayer of one player screen; media requests go through [Net.mediaClient]. */
class PlayerController(context: Context) {
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(Net.mediaClient)))
        .build()

    /** Negative (C.TIME_UNSET) until the media's length is known. */
    val duration: Long get() = player.duration

    fun playPause() {
        player.playWhenReady = !player.playWhenReady
    }
}

/** Keeps a position inside 0..[dur]; an unknown length (dur <= 0) only bounds it below. */
internal fun Long.clampMs(dur: Long): Long = if (dur > 0) coerceIn(0, dur) else coerceAtLeast(0)

/** Seeks to the pending scrub position, if any, and clears it. */
internal fun commitScrub(scrub: MutableState<Long?>, controller: PlayerController) {
    scrub.value?.let { controller.player.seekTo(it) }
    scrub.value = null
}

/** Back closes an open panel first; with none open it leaves the player. */
internal fun back(onBack: () -> Unit, panel: MutableState<String?>) {
    if (panel.value != null) panel.value = null else onBack()
}

/** Shows the overlay and restarts its hide timer. */
internal fun show(overlay: MutableState<Boolean>, lastKey: MutableLongState) {
    overlay.value = true
    lastKey.longValue = System.currentTimeMillis()
}

/** Jumps by [deltaMs] from the live position and flashes the jump, e.g. "+10s". */
internal fun seek(
    controller: PlayerController,
    overlay: MutableState<Boolean>,
    lastKey: MutableLongState,
    seekFlash: MutableState<String?>,
    deltaMs: Long,
) {
    controller.player.seekTo((controller.player.currentPosition + deltaMs).clampMs(controller.duration))
    seekFlash.value = (if (deltaMs > 0) "+" else "−") + "${kotlin.math.abs(deltaMs) / 1000}s"
    show(overlay, lastKey)
}

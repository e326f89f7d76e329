// Device stand-in: pass-through media decoders (output = input) registered with Robolectric's ShadowMediaCodecList/ShadowMediaCodec.
package site.movi47.device

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Call inside a Robolectric test before the player starts, e.g. `FakeCodecs.register("video/avc", "audio/mp4a-latm")`. */
object FakeCodecs {
    fun register(vararg mimes: String) {
        // media3 caches decoder lookups per process; a cache from an earlier test would miss these codecs.
        MediaCodecUtil.clearDecoderInfoCache()
        for (mime in mimes) {
            val name = "robo.decoder." + mime.replace('/', '.')
            val video = mime.startsWith("video/")
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply {
                    setString(MediaFormat.KEY_MIME, mime)
                    // Every video decoder claims a fixed 1920x1080 format, not a device's own
                    // limits.
                    if (video) { setInteger(MediaFormat.KEY_WIDTH, 1920); setInteger(MediaFormat.KEY_HEIGHT, 1080) }
                })
                .setIsEncoder(false)
                .apply {
                    if (mime == "video/avc") setProfileLevels(intArrayOf(CodecProfileLevel.AVCProfileBaseline,
                        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh).map { p ->
                        CodecProfileLevel().apply { profile = p; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray())
                    if (video) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                }.build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
            // Buffer sizes are fixed (video 150,000 bytes in and out, audio 10,000 in and 100,000
            // out) instead of set by a real codec.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(if (video) 150_000 else 10_000, if (video) 150_000 else 100_000,
                ShadowMediaCodec.CodecConfig.Codec { inp, out -> out.put(inp) }))
        }
    }
}

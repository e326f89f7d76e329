/*
 * Serializable record of one playable stream's URL, headers, cookies and subtitles, with an HLS
 * check.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Stream(
    val name: String = "",
    val title: String = "",
    val url: String = "",
    val quality: String = "",
    val provider: String = "",
    val type: String = "hls",
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<Subtitle> = emptyList(),
    val cookies: String = "",
    val cookieHost: String = "",
    val language: String = "English",
) {
    /**
     * Type "hls" is enough on its own; otherwise ".m3u8" must end the URL or come right before
     * "?", so "a.m3u8?t=1" matches but "a.m3u8x" does not.
     */
    val isHls: Boolean get() = type == "hls" || url.contains(Regex("""\.m3u8(\?|$)"""))
}

/*
 * Serializable record of one episode; every field has a default, so decoding tolerates missing
 * keys.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShortEpisode(
    val miniId: String = "",
    val ep: Int = 0,
    val url: String = "",
    val duration: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val cover: String = "",
    val locked: Boolean = false,
)

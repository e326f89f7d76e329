/*
 * Serializable episode record; every field has a default, so sparse payloads still decode, and
 * number defaults to 1.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeRef(
    val id: Int = 0,
    val number: Int = 1,
    val title: String = "",
    val overview: String = "",
    val still: String = "",
    val duration: Int = 0
)

/*
 * Serializable subtitle track whose defaults let absent JSON keys still decode.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val url: String = "",
    val lang: String = "",
    val label: String? = null
)

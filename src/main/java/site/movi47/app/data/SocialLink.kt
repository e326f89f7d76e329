/*
 * Serializable record of one social link; every field has a default, so missing keys still decode.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialLink(
    val id: String = "",
    val label: String = "",
    val url: String = "",
)

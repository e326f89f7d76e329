/*
 * Serializable wrapper for a list of SocialLink entries; missing items decode as an empty list.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialsResponse(
    val items: List<SocialLink> = emptyList(),
)

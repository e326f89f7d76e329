/*
 * Holds one short drama's catalogue fields as an immutable serializable value; every property has
 * a default, so decoding succeeds when keys are absent.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * freeEpisodes defaults to null rather than zero, so an absent count stays distinct from zero free
 * episodes.
 */
@Serializable
data class ShortDrama(
    val subjectId: String = "",
    val seoKey: String = "",
    val title: String = "",
    val cover: String = "",
    val tags: List<String> = emptyList(),
    val totalEpisode: Int = 0,
    val description: String = "",
    val language: String = "",
    val freeEpisodes: Int? = null
)

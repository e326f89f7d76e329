/*
 * Describes one season; absent fields decode as season 1, zero episodes and an empty overview.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeasonRef(
    val number: Int = 1,
    val episodeCount: Int = 0,
    val overview: String = "",
)

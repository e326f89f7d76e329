/*
 * One serializable page of episodes, with a flag for further pages and a total count.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShortEpisodePage(
    val items: List<ShortEpisode> = emptyList(),
    val hasMore: Boolean = false,
    val totalCount: Int = 0,
)

/*
 * A serializable watchlist payload; a missing items field decodes as an empty list.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistResponse(
    val items: List<WatchlistItem> = emptyList(),
)

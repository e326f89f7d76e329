/*
 * Serializable watchlist entry; missing keys decode to defaults, with mediaType defaulting to
 * movie.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistItem(
    val tmdbId: String = "",
    val mediaType: String = "movie",
    val title: String? = null,
    val poster: String? = null
) {
    val isTv get() = mediaType == "tv"
    /**
     * Falls back to 0 when tmdbId is empty or non-numeric.
     */
    val idInt get() = tmdbId.toIntOrNull() ?: 0
}

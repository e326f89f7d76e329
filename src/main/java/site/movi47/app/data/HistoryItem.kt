/*
 * Holds one serializable watch-history record, with computed properties turning its string id and
 * media type into an integer and a TV flag.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

// Watch-history entry; every field has a default so partial payloads still decode.
@Serializable
data class HistoryItem(
    val key: String = "",
    val tmdbId: String = "",
    val mediaType: String = "movie",
    val title: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val status: String = "watching",
    val progress: Int = 0,
    val remainingSec: Long = 0,
    val season: Int? = null,
    val episode: Int? = null,
    val upNext: Boolean = false,
    val episodesDone: Int = 0,
    val episodesTotal: Int = 0,
    val updatedAt: String = "",
) {
    /**
     * Falls back to 0 when tmdbId isn't an integer, so "550" gives 550 but "" or "abc" gives 0.
     */
    val idInt: Int get() = tmdbId.toIntOrNull() ?: 0
    /**
     * Case-sensitive: only exactly "tv" is true.
     */
    val isTv: Boolean get() = mediaType == "tv"
}

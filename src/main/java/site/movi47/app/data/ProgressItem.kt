package site.movi47.app.data

import kotlinx.serialization.Serializable

// Playback position for a movie or a TV episode.
@Serializable
data class ProgressItem(
    val tmdbId: String = "",
    val mediaType: String = "movie",
    val season: Int? = null,
    val episode: Int? = null,
    val positionSec: Long = 0,
    val durationSec: Long = 0,
    val progress: Int = 0,
    val remainingSec: Long = 0,
    val title: String? = null,
    val poster: String? = null,
    val backdrop: String? = null
) {
    /**
     * Only the exact lowercase "tv" counts.
     */
    val isTv: Boolean get() = mediaType == "tv"
    /**
     * Falls back to 0 when tmdbId is empty or not a number, such as the default "".
     */
    val idInt: Int get() = tmdbId.toIntOrNull() ?: 0
}

/**
 * The saved progress as a 0–1 fraction when this entry is that episode of that title, else null
 * (no bar).
 */
fun ProgressItem?.fractionFor(type: String, id: Int, season: Int, episode: Int): Float? =
    this?.takeIf { it.mediaType == type && it.idInt == id && it.season == season && it.episode == episode }
        ?.let { it.progress / 100f }

package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * A movie or TV title in the catalog.
 */
@Serializable
data class CatalogTitle(
    val id: Int = 0,
    val mediaType: String = "movie", // "movie" | "tv"
    val title: String = "",
    val year: String = "",
    val overview: String = "",
    val backdrop: String = "",
    val poster: String = "",
    val rating: Double = 0.0,
    val score: String = "",
    val genreIds: List<Int> = emptyList(),
) {
    /**
     * Exact, case-sensitive match, so any mediaType other than "tv" counts as not TV.
     */
    val isTv get() = mediaType == "tv"
}

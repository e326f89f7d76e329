/*
 * Holds one title's details for serialization; every field has a default, so decoding fills in any
 * absent keys, and the TV flag is derived from mediaType.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TitleDetails(
    val id: Int = 0,
    val mediaType: String = "movie",
    val title: String = "",
    val year: String = "",
    val overview: String = "",
    val backdrop: String = "",
    val poster: String = "",
    val rating: Double = 0.0,
    val score: String = "",
    val runtime: Int = 0,
    val tagline: String = "",
    val genres: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val director: Person? = null,
    val cast: List<Person> = emptyList(),
    val trailerKey: String = "",
    val recommendations: List<CatalogTitle> = emptyList(),
    val seasons: List<SeasonRef> = emptyList(),
    val episodes: List<EpisodeRef> = emptyList(),
) {
    /**
     * Case-sensitive: only exactly "tv" is true; "TV" or the default "movie" give false.
     */
    val isTv: Boolean get() = mediaType == "tv"
}

/*
 * Carries one stream lookup result: title id, type, optional season and episode, counts, timing,
 * per-provider timings and the streams.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in absent keys rather than failing.
 */
@Serializable
data class StreamsResponse(
    val tmdbId: String = "",
    val type: String = "movie",
    val season: String? = null,
    val episode: String? = null,
    val count: Int = 0,
    val totalMs: Long = 0,
    val verified: Boolean = true,
    val timings: List<ProviderTiming> = emptyList(),
    val streams: List<Stream> = emptyList()
)

package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * One page of a channel's titles together with its pagination metadata.
 *
 * `unavailable` marks a page that could not be provided.
 */
@Serializable
data class ChannelPage(
    val items: List<CatalogTitle> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 0,
    val totalResults: Int = 0,
    val unavailable: Boolean = false,
)

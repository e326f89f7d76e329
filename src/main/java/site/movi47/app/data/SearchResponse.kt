/*
 * Holds search results with their query and source, each empty when a field is absent.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val items: List<CatalogTitle> = emptyList(),
    val query: String = "",
    val source: String = "",
)

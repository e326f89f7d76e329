/*
 * Serializable page of catalog titles; absent fields decode as an empty first page.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryResponse(
    val items: List<CatalogTitle> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val source: String = "",
)

/*
 * Catalog payload of hero titles and string-keyed sections; absent fields decode as empty
 * collections.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    val hero: List<CatalogTitle> = emptyList(),
    val sections: Map<String, List<CatalogTitle>> = emptyMap()
)

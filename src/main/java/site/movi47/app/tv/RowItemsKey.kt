/*
 * Maps a lazy-list index to a key derived from that title.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class RowItemsKey(
    val key: (CatalogTitle) -> Any,
    val items: List<CatalogTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to its title's key by reading items at that position.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

private class ItemKey(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

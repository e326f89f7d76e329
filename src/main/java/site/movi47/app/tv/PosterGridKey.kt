/*
 * Turns a per-title key function into an index-based one through items[index].
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class PosterGridKey(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

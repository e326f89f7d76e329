/*
 * Turns a per-title content-type function into an index lookup by reading the title at each
 * position.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

private class ItemContentType(
    private val contentType: (CatalogTitle) -> Any?,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

/*
 * Adapts a per-title content-type function into an index lookup over items, as lazy list builders
 * expect.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class TitleItemContentTypes(
    private val contentType: (CatalogTitle) -> Any?,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}

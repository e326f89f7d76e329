/*
 * Content-type function that returns null for every title.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal object RowItemsContentTypeDefault : (CatalogTitle) -> Any? {
    override fun invoke(item: CatalogTitle): Any? = null
}

/*
 * Default content type that returns null for every title.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

/** [PosterGrid]: default content type. */
internal object PosterGridNoContentType : (CatalogTitle) -> Any? {
    override fun invoke(title: CatalogTitle): Any? = null
}

/*
 * Maps a grid index to the caller's per-title content type by looking up items[index].
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

/** [PosterGrid]: content type. */
internal class PosterGridContentType(
    private val contentType: (CatalogTitle) -> Any?,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

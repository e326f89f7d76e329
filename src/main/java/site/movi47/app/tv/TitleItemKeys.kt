/*
 * Maps a list index to the key that key computes for the title at that index.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class TitleItemKeys(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}

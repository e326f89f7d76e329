/*
 * Holds a title and calls onOpen with it when clicked.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class TitleOpenAction(
    private val onOpen: (CatalogTitle) -> Unit,
    val title: CatalogTitle,
) : () -> Unit {
    override fun invoke() {
        onOpen(title)
    }
}

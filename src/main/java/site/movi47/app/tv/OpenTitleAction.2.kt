package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

/**
 * Binds one title to onOpen, so calling this with no arguments opens that title.
 */
private class OpenTitleAction(
    private val onOpen: (CatalogTitle) -> Unit,
    private val title: CatalogTitle,
) : () -> Unit {
    override fun invoke() {
        onOpen(title)
    }
}

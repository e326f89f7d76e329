/*
 * Binds one title to onOpen so a parameterless click opens it, discarding onOpen's result.
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

internal class OpenTitleAction(
    private val onOpen: (CatalogTitle) -> Any?,
    private val title: CatalogTitle,
) : () -> Unit {
    override fun invoke() {
        onOpen.invoke(title)
    }
}

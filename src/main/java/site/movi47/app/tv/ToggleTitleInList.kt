package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net
import site.movi47.app.data.TitleDetails

/**
 * When was is true the title is removed; otherwise it is added, taking only title and poster from
 * details.
 */
fun toggleTitleInList(was: Boolean, id: Int, type: String, details: TitleDetails) {
    if (was) {
        Net.api.removeFromList(id, type)
    } else {
        Net.api.addToList(
            CatalogTitle(
                id = id,
                mediaType = type,
                title = details.title,
                poster = details.poster,
            ),
        )
    }
}

package site.movi47.app.data

/**
 * The signed-in user's My List on the server. add sends only title and poster from details.
 */
object MyListRepository {
    fun remove(id: Int, type: String) {
        Net.api.removeFromList(id, type)
    }

    fun add(id: Int, type: String, details: TitleDetails) {
        Analytics.watchlistAdd(id, type, details.title)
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

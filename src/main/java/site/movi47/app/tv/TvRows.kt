/*
 * Defines the browse rows of the four TV screens (home, movies, series and discover) as lists of
 * row specs whose loaders fetch titles when invoked. Home rows and the first movie and series rows
 * read named sections of the home catalog. The other rows read page 1 of a category slug, filtered
 * by media type on the movie and series screens. Every loader makes its own blocking call through
 * Net.api, so two rows that read the catalog each call Net.api.catalog().
 */
package site.movi47.app.tv

import site.movi47.app.data.CatalogResponse
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/**
 * Browse rows for the TV screens. Each entry pairs a row key and its
 * (eyebrow, label) texts with a loader for the titles shown in that row.
 */
object TvRows {
    // Catalog section keys → (eyebrow, label). Insertion order is the order of the HOME rows.
    val HOME_LABELS: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        "trending" to ("WHAT EVERYONE IS WATCHING" to "Trending now"),
        "movies" to ("FILMS FOR EVERY MOOD" to "Movies"),
        "tv" to ("WORLDS WORTH RETURNING TO" to "TV series"),
        "anime" to ("BEYOND IMAGINATION" to "Anime"),
        "newReleases" to ("FRESH FROM THE CINEMA" to "New releases"),
        "topRated" to ("THE CULTURE, RANKED" to "Top rated"),
        "bollywood" to ("MASALA & MELODY" to "Bollywood"),
        "kids" to ("FUN FOR EVERYONE" to "Kids"),
    )

    /**
     * Mapping a LinkedHashMap keeps its insertion order, so rows appear in the order listed above,
     * and each section key doubles as the row key. A key absent from the response gives an empty
     * row rather than an error: if sections lacks "kids", the Kids row loads an empty list.
     */
    val HOME: List<RowSpec> = HOME_LABELS.map { (key, lab) ->
        RowSpec(key, lab.first, lab.second) { catalog().sections[key] ?: emptyList() }
    }

    /**
     * Only the popular row reuses the catalog's "movies" section. The rest keep just the items
     * whose mediaType is "movie" from the first category page, so a row can be shorter than that
     * page, or empty if the page holds only series.
     */
    val MOVIES: List<RowSpec> = listOf(
        RowSpec("m-pop", "FILMS FOR EVERY MOOD", "Popular films") { catalog().sections["movies"] ?: emptyList() },
        RowSpec("m-new", "FRESH FROM THE CINEMA", "New releases") { cat("new-releases", "movie") },
        RowSpec("m-block", "THE BIG SCREEN", "Blockbusters") { cat("blockbusters", "movie") },
        RowSpec("m-top", "THE CULTURE, RANKED", "Top rated") { cat("top-rated", "movie") },
        RowSpec("m-action", "HIGH OCTANE", "Action") { cat("action", "movie") },
        RowSpec("m-thriller", "EDGE OF YOUR SEAT", "Thriller") { cat("thriller", "movie") },
        RowSpec("m-comedy", "LAUGH OUT LOUD", "Comedy") { cat("comedy", "movie") },
        RowSpec("m-horror", "AFTER DARK", "Horror") { cat("horror", "movie") },
        RowSpec("m-scifi", "OTHER WORLDS", "Sci-fi") { cat("sci-fi", "movie") },
        RowSpec("m-bolly", "MASALA & MELODY", "Bollywood") { cat("bollywood", "movie") },
        RowSpec("m-south", "BLOCKBUSTERS FROM THE SOUTH", "South Indian") { cat("south-indian", "movie") },
        RowSpec("m-gems", "WORTH THE DISCOVERY", "Hidden gems") { cat("hidden-gems", "movie") },
    )

    /**
     * Mirrors MOVIES with type "tv". "s-pop" reads the catalog's "tv" section, the same list as
     * the home TV series row.
     */
    val SERIES: List<RowSpec> = listOf(
        RowSpec("s-pop", "WORLDS WORTH RETURNING TO", "Popular series") { catalog().sections["tv"] ?: emptyList() },
        RowSpec("s-new", "JUST LANDED", "New episodes") { cat("new-releases", "tv") },
        RowSpec("s-top", "THE CULTURE, RANKED", "Top rated") { cat("top-rated", "tv") },
        RowSpec("s-korean", "K-WAVE", "Korean dramas") { cat("korean", "tv") },
        RowSpec("s-crime", "CASE FILES", "Crime") { cat("crime", "tv") },
        RowSpec("s-drama", "STORIES THAT STAY", "Drama") { cat("drama", "tv") },
        RowSpec("s-mystery", "UNSOLVED", "Mystery") { cat("mystery", "tv") },
        RowSpec("s-comedy", "LAUGH OUT LOUD", "Comedy") { cat("comedy", "tv") },
        RowSpec("s-anime", "BEYOND IMAGINATION", "Anime series") { cat("anime", "tv") },
        RowSpec("s-kids", "FUN FOR EVERYONE", "Kids") { cat("kids", "tv") },
    )

    /**
     * No type is passed, so these rows keep every item of the first page, mixing movies and
     * series.
     */
    val DISCOVER: List<RowSpec> = listOf(
        RowSpec("d-trend", "WHAT EVERYONE IS WATCHING", "Trending now") { cat("trending") },
        RowSpec("d-new", "FRESH THIS MONTH", "New releases") { cat("new-releases") },
        RowSpec("d-top", "THE CULTURE, RANKED", "Top rated") { cat("top-rated") },
        RowSpec("d-block", "THE BIG SCREEN", "Blockbusters") { cat("blockbusters") },
        RowSpec("d-gems", "WORTH THE DISCOVERY", "Hidden gems") { cat("hidden-gems") },
        RowSpec("d-korean", "K-WAVE", "Korean") { cat("korean") },
        RowSpec("d-japan", "FROM JAPAN", "Japanese") { cat("japanese") },
        RowSpec("d-south", "BLOCKBUSTERS FROM THE SOUTH", "South Indian") { cat("south-indian") },
        RowSpec("d-docs", "TRUE STORIES", "Documentaries") { cat("documentary") },
        RowSpec("d-family", "FUN FOR EVERYONE", "Family") { cat("family") },
    )

}

/** The home catalog: hero titles and the sections keyed as in [TvRows.HOME_LABELS]. Blocking. */
internal fun catalog(): CatalogResponse = Net.api.catalog()

/** First page of a category; with a type, only titles of that media type ("movie" or "tv"). Blocking. */
internal fun cat(slug: String, type: String? = null): List<CatalogTitle> =
    Net.api.category(slug, 1).items.filter { type == null || it.mediaType == type }

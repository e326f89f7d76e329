package site.movi47.app.tv

/** TV navigation destinations: a tab, a category or a title's detail. */
sealed interface TvRoute {
    data class Tab(val tab: TvTab) : TvRoute
    data class Category(val slug: String, val label: String) : TvRoute
    /**
     * Data classes compare by value, so identical id and type give equal routes.
     */
    data class Detail(val id: Int, val type: String) : TvRoute
}

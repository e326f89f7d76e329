package site.movi47.app.tv

import site.movi47.app.data.CatalogTitle

/** A titled row together with the loader for its titles. */
data class RowSpec(
    val key: String,
    val eyebrow: String,
    val title: String,
    val load: suspend () -> List<CatalogTitle>,
)

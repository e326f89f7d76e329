package site.movi47.app.data

import kotlinx.serialization.Serializable

/** Lightweight wrapper preserving pagination info while reusing [ShortDrama]. */
@Serializable
data class ShortFeed(
    val items: List<ShortDrama> = emptyList(),
    val hasMore: Boolean = false,
)

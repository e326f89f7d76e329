/*
 * Holds one channel's slug, name, color, logo and region, defaulting region to "IN".
 */
package site.movi47.app.ui

data class Channel(
    val slug: String,
    val name: String,
    val color: Long,
    val logo: String,
    val region: String = "IN",
)

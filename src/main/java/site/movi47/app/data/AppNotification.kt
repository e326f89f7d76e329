/*
 * A serializable notification record; absent fields decode to empty strings or a null url.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppNotification(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val url: String? = null,
)

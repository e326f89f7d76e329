/*
 * Wraps app notifications for serialization; missing items become an empty list.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppNotificationsResponse(
    val items: List<AppNotification> = emptyList()
)

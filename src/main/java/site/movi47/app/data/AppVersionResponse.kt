/*
 * Version-check result decoded by kotlinx.serialization; absent fields mean no update, unforced,
 * and no release.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionResponse(
    val updateAvailable: Boolean = false,
    val forced: Boolean = false,
    val latest: AppRelease? = null
)

/*
 * Wraps optional title details, which stay null when the decoded payload omits them.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DetailsResponse(
    val details: TitleDetails? = null
)

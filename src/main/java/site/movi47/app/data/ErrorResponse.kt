/*
 * Holds one error message for kotlinx.serialization, which falls back to "Request failed" when the
 * field is missing.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String = "Request failed"
)

/*
 * Carries one serializable CSRF token; its default lets decoding succeed when the field is absent.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CsrfResponse(
    val csrfToken: String = ""
)

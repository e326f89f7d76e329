/*
 * A serializable signed-in user profile; each field is nullable and defaults to null.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionUser(
    val name: String? = null,
    val email: String? = null,
    val image: String? = null,
)

package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * A signed-out session decodes with a null user.
 */
@Serializable
data class SessionResponse(
    val user: SessionUser? = null,
)

/*
 * Stores a position and duration in seconds plus a completed flag, defaulting to zero/false.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ResumePoint(
    val positionSec: Long = 0,
    val durationSec: Long = 0,
    val completed: Boolean = false,
)

/*
 * Holds two counts and an hours total, each defaulting to zero so that partial data still decodes.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryStats(
    val watching: Int = 0,
    val completed: Int = 0,
    val hours: Double = 0.0
)

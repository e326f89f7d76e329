/*
 * Holds a serializable item list that decodes as empty when absent.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResponse(
    val items: List<ProgressItem> = emptyList(),
)

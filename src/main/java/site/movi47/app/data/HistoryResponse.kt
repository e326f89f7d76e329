/*
 * Pairs a list of items with stats, each defaulting to empty when missing from the decoded data.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponse(
    val items: List<HistoryItem> = emptyList(),
    val stats: HistoryStats = HistoryStats()
)

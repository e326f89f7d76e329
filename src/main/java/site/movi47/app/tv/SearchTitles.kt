/*
 * Runs a search request for the stored query with surrounding whitespace trimmed.
 */
package site.movi47.app.tv

import site.movi47.app.data.Net
import site.movi47.app.data.SearchResponse

internal suspend fun searchTitles(memory: SearchMemory): SearchResponse =
    Net.api.search(memory.query.trim())

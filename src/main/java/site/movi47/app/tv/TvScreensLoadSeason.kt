/*
 * Fetches details for the season number in the given state, which is read once when the call
 * starts.
 */
package site.movi47.app.tv

import androidx.compose.runtime.MutableIntState
import site.movi47.app.data.DetailsResponse
import site.movi47.app.data.Net

internal suspend fun loadSeason(id: Int, type: String, season: MutableIntState): DetailsResponse =
    Net.api.details(id, type, season.intValue)

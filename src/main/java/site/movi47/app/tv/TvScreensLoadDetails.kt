/*
 * Fetches the details for one id and type from the shared API client.
 */
package site.movi47.app.tv

import site.movi47.app.data.DetailsResponse
import site.movi47.app.data.Net

internal suspend fun loadDetails(id: Int, type: String): DetailsResponse = Net.api.details(id, type)

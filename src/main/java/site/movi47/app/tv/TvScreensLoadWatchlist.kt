/*
 * Fetches the watchlist as a list of items from the shared API client.
 */
package site.movi47.app.tv

import site.movi47.app.data.Net
import site.movi47.app.data.WatchlistItem

internal suspend fun loadWatchlist(): List<WatchlistItem> = Net.api.watchlist()

/*
 * Suspends while it fetches the watchlist items through the shared API client.
 */
package site.movi47.app.tv

import site.movi47.app.data.Net
import site.movi47.app.data.WatchlistItem

suspend fun tvMyListWatchlist(): List<WatchlistItem> {
    return Net.api.watchlist()
}

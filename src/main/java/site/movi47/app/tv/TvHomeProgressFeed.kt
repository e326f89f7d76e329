/*
 * Suspends while it fetches the progress feed through the shared API client.
 */
package site.movi47.app.tv

import site.movi47.app.data.Net
import site.movi47.app.data.ProgressResponse

suspend fun tvHomeProgressFeed(): ProgressResponse {
    return Net.api.progressFeed()
}

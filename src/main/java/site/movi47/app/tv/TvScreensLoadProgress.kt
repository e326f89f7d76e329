/*
 * Fetches the progress feed from the shared API client, with no parameters.
 */
package site.movi47.app.tv

import site.movi47.app.data.Net
import site.movi47.app.data.ProgressResponse

internal suspend fun loadProgress(): ProgressResponse = Net.api.progressFeed()

package site.movi47.app.tv

/**
 * Refreshes the login session; launched from [TvActivity.onCreate].
 */
internal suspend fun refreshSession() {
    // Suspends until the refresh finishes; any exception reaches the launching coroutine.
    site.movi47.app.data.SessionState.refresh()
}

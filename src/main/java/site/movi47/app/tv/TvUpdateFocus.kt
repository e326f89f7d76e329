package site.movi47.app.tv

/**
 * Waits briefly then focuses [btn], ignoring a failed focus request.
 * Used by [TvActivity.TvUpdateDialog].
 */
internal suspend fun requestFocusAfterDelay(btn: androidx.compose.ui.focus.FocusRequester) {
    // The delay gives the dialog time to attach the requester before focusing.
    kotlinx.coroutines.delay(150)
    runCatching { btn.requestFocus() }
}

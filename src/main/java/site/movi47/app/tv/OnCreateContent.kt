package site.movi47.app.tv

import androidx.compose.runtime.Composable

/**
 * Content drawn by [TvActivity.onCreate]'s `setContent` block: the TV app.
 */
private class OnCreateContent(private val activity: TvActivity) {
    @Composable
    operator fun invoke() {
        // TvApp is a TvActivity member, so it needs the activity as receiver.
        with(activity) { TvApp() }
    }
}

/*
 * Draws the TV screen for the route at the top of the back stack, with an overlay chosen by route
 * kind. Route content crossfades whenever `top` changes. Tab routes get the nav rail, whose
 * selection resets the stack to the chosen tab and whose pin toggle is saved under "menu-open".
 * Other routes get a Back button that hands the stack to `TvActivity.tvAppBack`. The
 * pending-update dialog is drawn last.
 */
package site.movi47.app.tv

import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Body of [TvActivity.TvApp]: the animated route content, the nav rail on tab
 * routes or a Back button on other routes, and the update dialog when an
 * update is pending.
 */
internal class TvAppContent(
    private val top: TvRoute,
    private val activeTab: TvTab,
    private val railRequester: FocusRequester,
    private val prefs: android.content.SharedPreferences,
    private val activity: TvActivity,
    private val stack: androidx.compose.runtime.snapshots.SnapshotStateList<TvRoute>,
    private val railW: State<Dp>,
    private val pinned: MutableState<Boolean>,
    private val backReq: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        // Children of this Box are drawn in order, so the rail or Back button and then the update
        // dialog are drawn on top of the route content.
        androidx.compose.foundation.layout.Box(
            androidx.compose.ui.Modifier.fillMaxSize().background(TvBg),
        ) {
            // The new route fades in over 220 ms while the old one fades out over 160 ms.
            androidx.compose.animation.AnimatedContent(
                targetState = top, label = "route",
                transitionSpec = {
                    androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(220)) togetherWith
                        androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(160))
                },
            ) { r -> TvRouteContent(activity, stack, railW)(this, r) }
            if (top is TvRoute.Tab) {
                // Selecting a tab clears the stack before adding that tab, so the stack then holds
                // exactly one entry. A tab named Home is logged as "tv_home".
                NavRail(
                    active = activeTab,
                    onSelect = {
                        site.movi47.app.data.Analytics.screen("tv_" + it.name.lowercase())
                        stack.clear(); stack.add(TvRoute.Tab(it))
                    },
                    activeRequester = railRequester,
                    pinned = pinned.value,
                    onTogglePin = {
                        pinned.value = !pinned.value
                        prefs.edit().putBoolean("menu-open", pinned.value).apply()
                    },
                )
            } else {
                // The Back button sits 6 dp above the vertical safe margin and 16 dp beyond the
                // horizontal one.
                androidx.compose.foundation.layout.Box(
                    androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.TopEnd)
                        .padding(top = SafeV - 6.dp, end = SafeH - 16.dp),
                ) {
                    TvButton("Back", androidx.compose.material.icons.Icons.Rounded.ArrowBack, requester = backReq) { TvActivity.tvAppBack(stack) }
                }
            }
            // In-app update dialog, shown while an update is pending.
            activity.pendingUpdate?.let { with(activity) { TvUpdateDialog(it) } }
        }
    }
}

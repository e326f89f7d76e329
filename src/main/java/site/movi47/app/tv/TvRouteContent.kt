/*
 * Turns one navigation route into its screen. Screens get callbacks that push new routes onto the
 * shared snapshot stack or start playback through the activity. Reading railW.value while
 * composing means tab padding follows changes to the rail width.
 */
package site.movi47.app.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The body of the routed content, with one branch per [TvRoute]. Tab screens sit in a Box
 * padded clear of the rail; detail and category screens are shown without that Box.
 */
internal class TvRouteContent(
    private val activity: TvActivity,
    private val stack: SnapshotStateList<TvRoute>,
    private val railW: State<Dp>,
) {
    /**
     * Each remember caches a bound reference, so a screen gets the same callback instance on every
     * recomposition. The ones keyed on activity are rebuilt only if that key changes.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, r: TvRoute) {
        when (r) {
            is TvRoute.Tab -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    // Keep tab content clear of the rail.
                    .padding(start = railW.value),
                contentAlignment = Alignment.TopStart,
            ) {
                when (r.tab) {
                    // Home, like most tabs, gets stack::add, so picking an item pushes a route
                    // onto the shared stack.
                    TvTab.Home -> TvHomeScreen(
                        remember { stack::add },
                        remember(activity) { activity::play },
                    )
                    // The extra lambda wraps a slug and name into TvRoute.Category(slug, name)
                    // before pushing it.
                    TvTab.Discover -> TvDiscoverScreen(
                        remember { stack::add },
                        remember(activity) { activity::play },
                        remember { { slug, name -> stack.add(TvRoute.Category(slug, name)) } },
                    )
                    TvTab.Search -> TvSearchScreen(remember { TvAppOpenRef3(stack) })
                    // Anime reuses the category grid with a fixed slug and label, the same screen
                    // a Category route opens with its own values.
                    TvTab.Anime -> TvCategoryGrid(
                        "anime", "Anime", eyebrow = "BEYOND IMAGINATION",
                        onBack = remember { stack::add },
                    )
                    TvTab.MyList -> TvMyList(remember { stack::add })
                    // Movies and Series share one rows screen and differ only in the TvRows value.
                    TvTab.Movies -> TvRowsScreen(
                        TvRows.MOVIES, remember { stack::add }, remember(activity) { activity::play },
                    )
                    TvTab.Series -> TvRowsScreen(
                        TvRows.SERIES, remember { stack::add }, remember(activity) { activity::play },
                    )
                    TvTab.Channels -> TvChannelsScreen(remember { stack::add })
                    // Account gets no callbacks, so it cannot push routes or start playback from
                    // here.
                    TvTab.Account -> TvAccountScreen()
                }
            }
            is TvRoute.Detail -> TvDetailScreen(
                r.id, r.type, remember { TvAppOpenRef6(stack) }, remember(activity) { activity::play },
            )
            is TvRoute.Category -> TvCategoryGrid(
                r.slug, r.label, eyebrow = "DISCOVER", onBack = remember { stack::add },
            )
        }
    }
}

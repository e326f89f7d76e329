/*
 * Hosts the phone UI in one composable that switches between a selected tab and a stack of pushed
 * routes kept in Compose state. When the stack has a route, the top one fills the content area;
 * when it is empty, the selected tab's screen shows above the bottom bar. Screens push routes
 * through callbacks, and system Back or a screen's back callback pops the top one. A session
 * refresh starts when the activity is created, and the About tab runs the update check on the
 * activity's lifecycle scope.
 */
package site.movi47.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.ShortDrama
import site.movi47.app.player.launchPlayer
import site.movi47.app.tv.TvDetailScreen
import site.movi47.app.tv.refreshSession
import site.movi47.app.update.Updater

/** Bottom-bar tabs of the phone app, in bar order. */
private enum class PhoneTab(val label: String, val icon: ImageVector) {
    Discover("Discover", Icons.Rounded.Explore),
    Movies("Movies", Icons.Rounded.Movie),
    Series("Series", Icons.Rounded.Tv),
    Channels("Channels", Icons.Rounded.LiveTv),
    Shorts("Shorts", Icons.Rounded.Slideshow),
    Account("Account", Icons.Rounded.Person),
    About("About", Icons.Rounded.Info),
}

/** Screens pushed above the current tab; Back pops them. */
private sealed interface PhoneRoute {
    data class Grid(val heading: String, val key: String) : PhoneRoute
    data class Detail(val id: Int, val type: String) : PhoneRoute
    data class Reel(val drama: ShortDrama) : PhoneRoute
    data object MyList : PhoneRoute
    data object Auth : PhoneRoute
}

/**
 * The phone app: a bottom bar of tabs; titles, "See all" grids, short-drama reels, My List and
 * sign-in are stacked on top of the current tab.
 */
class PhoneActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Movi47Theme { PhoneApp() } }
        // Launched on the lifecycle scope, so it runs alongside the first composition and is
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch { refreshSession() }
    }

    @Composable
    private fun PhoneApp() {
        // Tab and stack use remember, not rememberSaveable, so neither survives activity
        // recreation; a recreated activity starts on Discover with an empty stack.
        var tab by remember { mutableStateOf(PhoneTab.Discover) }
        val stack = remember { mutableStateListOf<PhoneRoute>() }
        val open: (CatalogTitle) -> Unit = { stack.add(PhoneRoute.Detail(it.id, it.mediaType)) }
        // Assumes a non-empty stack: BackHandler is enabled only then, and every screen given back
        // is itself shown only as a pushed route.
        val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
        // With an empty stack the handler is disabled, so system Back on a tab falls through to
        // the activity's own handling.
        BackHandler(enabled = stack.isNotEmpty(), onBack = back)

        Column(Modifier.fillMaxSize().background(Bg0)) {
            Box(Modifier.weight(1f)) {
                // Only the top route is composed, so routes beneath it stay in the list but
                // rebuild their screen state when they return to the top.
                when (val r = stack.lastOrNull()) {
                    is PhoneRoute.Grid -> GridScreen(r.heading, r.key, 0.dp, open)
                    is PhoneRoute.Detail -> TvDetailScreen(r.id, r.type, open) { id, type, season, episode, title, poster ->
                        launchPlayer(this@PhoneActivity, id, type, season, episode, title, poster)
                    }
                    is PhoneRoute.Reel -> ShortsReelScreen(r.drama.seoKey, r.drama.title, r.drama.totalEpisode, back)
                    PhoneRoute.MyList -> MyListScreen(0.dp, back, open)
                    PhoneRoute.Auth -> AuthScreen(0.dp, onDone = back, onBack = back)
                    null -> when (tab) {
                        // The See-all callback passes key first and title second, while Grid
                        // stores them the other way round.
                        PhoneTab.Discover -> DiscoverScreen(0.dp, open) { key, title -> stack.add(PhoneRoute.Grid(title, key)) }
                        PhoneTab.Movies -> GridScreen("Movies", "movies", 0.dp, open)
                        PhoneTab.Series -> GridScreen("Series", "tv", 0.dp, open)
                        PhoneTab.Channels -> ChannelsScreen(0.dp, open)
                        PhoneTab.Shorts -> ShortsScreen(0.dp) { stack.add(PhoneRoute.Reel(it)) }
                        PhoneTab.Account -> AccountScreen(0.dp, { stack.add(PhoneRoute.Auth) }, { stack.add(PhoneRoute.MyList) })
                        // The first callback returns to Discover; the second receives a report
                        // function and delivers the update check's message through it.
                        PhoneTab.About -> AppScreen(0.dp, { tab = PhoneTab.Discover }) { report ->
                            lifecycleScope.launch {
                                // A null from Updater.check() yields the latest-version message;
                                // any other result names its release version.
                                report(Updater.check()?.let { "Version ${it.release.versionName} is available." } ?: "You're on the latest version.")
                            }
                        }
                    }
                }
            }
            // The bar shows under the tabs only; pushed screens take the whole height.
            if (stack.isEmpty()) Row(Modifier.fillMaxWidth().background(surface1).navigationBarsPadding()) {
                // Entry declaration order sets the left-to-right order, and weight(1f) gives each
                // tab an equal share of the width.
                PhoneTab.entries.forEach { t ->
                    Column(
                        Modifier.weight(1f).clickable { tab = t }.padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The selected tab differs in three ways: icon tint, label colour and
                        // label weight, each compared against the current tab.
                        Icon(t.icon, null, Modifier.size(22.dp), tint = if (t == tab) violet else ink3)
                        Text(t.label, color = if (t == tab) ink1 else ink3, fontSize = 9.sp, maxLines = 1,
                            fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }
        }
    }
}

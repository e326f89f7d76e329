package site.movi47.app.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import site.movi47.app.data.AppRelease
import site.movi47.app.data.CatalogTitle
import site.movi47.app.player.launchPlayer
import site.movi47.app.ui.Movi47Theme
import site.movi47.app.update.Updater

/**
 * The leanback app. A rail of tabs sits beside the content, whose padding
 * animates with the rail's open state; detail pages are stacked on top of
 * the current tab.
 */
class TvActivity : ComponentActivity() {

    /** Update found by the startup check — drives the dialog. */
    var pendingUpdate by mutableStateOf<AppRelease?>(null)
    var updateForced by mutableStateOf(false)
        private set

    /** APK download in progress — drives the update dialog's progress view. */
    var downloading by mutableStateOf(false)
        private set
    /**
     * Fraction reported by Updater.download; reset to 0 at each start.
     */
    var progress by mutableStateOf(0f)
        private set

    /** Bumped in onResume and provided to the screens as LocalResumeTick. */
    private var resumeTick by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Movi47Theme {
                TvApp()
            }
        }
        lifecycleScope.launch { refreshSession() }
        // Update check shortly after start; a null result means nothing to offer.
        lifecycleScope.launch {
            delay(2500)
            Updater.check()?.let {
                updateForced = it.forced
                pendingUpdate = it.release
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume changes LocalResumeTick, so screens reading it recompose and can refresh.
        resumeTick++
    }

    @Composable
    fun TvApp() {
        // Detail routes are pushed above the tab route at the bottom.
        val stack = remember { mutableStateListOf<TvRoute>(TvRoute.Tab(TvTab.Home)) }
        val railInitial = remember { FocusRequester() }
        val detailInitial = remember { FocusRequester() }

        // The stack is never empty: it starts with Home, and back() re-adds Home after clearing,
        // so last() cannot throw.
        val top = stack.last()
        // The bottom entry is the current tab; Home is the fallback if it is not a tab route.
        val tab = (stack.firstOrNull() as? TvRoute.Tab)?.tab ?: TvTab.Home

        val prefs = remember { getSharedPreferences("movi47-tv", MODE_PRIVATE) }
        // The rail starts open when no preference has been saved yet.
        val menuOpen = remember { mutableStateOf(prefs.getBoolean("menu-open", true)) }

        val railPadding = animateDpAsState(
            targetValue = if (menuOpen.value) RailOpen else RailClosed,
            animationSpec = tween(200), label = "pad",
        )

        fun open(title: CatalogTitle) = tvAppOpen(stack, title)

        fun play(id: Int, mediaType: String, season: Int?, episode: Int?, title: String, poster: String) =
            tvAppPlay(this, id, mediaType, season, episode, title, poster)

        fun back() = tvAppBack(stack)

        // Back is handled while there is a detail page or a non-Home tab to leave.
        BackHandler(enabled = stack.size > 1 || tab != TvTab.Home) { back() }

        // Screens observe the resume tick via LocalResumeTick.
        CompositionLocalProvider(LocalResumeTick provides resumeTick) {
            TvAppContent(
                top, tab, railInitial, prefs, this, stack, railPadding, menuOpen, detailInitial,
            )()
        }
    }

    @Composable
    fun TvUpdateDialog(release: AppRelease) {
        val focus = remember { FocusRequester() }
        // A forced update or a running download can't be dismissed.
        Dialog(onDismissRequest = {
            if (!updateForced && !downloading) pendingUpdate = null
        }) {
            TvUpdatePanel(
                release, downloading, progress, updateForced, focus,
                onStart = { startUpdate(release) },
                onDismiss = { pendingUpdate = null },
            )
        }
    }

    fun play(id: Int, type: String, season: Int?, episode: Int?, title: String, poster: String) {
        launchPlayer(this, id, type, season, episode, title, poster)
    }

    fun startUpdate(release: AppRelease) {
        // A second start while a download runs is ignored.
        if (downloading) return
        lifecycleScope.launch {
            downloading = true
            progress = 0f
            val file = Updater.download(this@TvActivity, release) { progress = it }
            // Cleared before installing or failing, so the dialog is dismissible again unless the
            // update is forced.
            downloading = false
            if (file != null) {
                Updater.install(this@TvActivity, file)
            } else {
                // A null file means no download to install; progress returns to zero for a retry.
                progress = 0f
            }
        }
    }

    companion object {
        fun tvAppOpen(stack: SnapshotStateList<TvRoute>, title: CatalogTitle) {
            stack.add(TvRoute.Detail(title.id, title.mediaType))
        }

        fun tvAppPlay(activity: TvActivity, id: Int, mediaType: String, season: Int?, episode: Int?, title: String, poster: String) {
            activity.play(id, mediaType, season, episode, title, poster)
        }

        // With one entry on a non-Home tab, back replaces the stack with Home; on Home with one
        // entry the handler is disabled, so back leaves to the system.
        fun tvAppBack(stack: SnapshotStateList<TvRoute>) {
            when {
                // Detail → its tab.
                stack.size > 1 -> stack.removeAt(stack.lastIndex)
                else -> {
                    // Any other tab → Home.
                    stack.clear()
                    stack.add(TvRoute.Tab(TvTab.Home))
                }
            }
        }
    }
}

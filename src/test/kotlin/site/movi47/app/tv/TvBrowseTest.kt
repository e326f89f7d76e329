/*
 * Drives the TV activity's browse tabs through the Compose test rule on a TV-sized landscape
 * screen, with the stub backend serving catalogue data and recording requests. The helpers wait
 * for visible text, open a tab from the rail and wait for Home to leave, press keys on the root,
 * and wait for focus to settle in a screen's content. signIn signs in on the server, then
 * recreates the activity so the next start reads the session. startedPlayer reads the intent
 * Robolectric recorded for the last started activity. Tests check what appears, which activity
 * starts with which extras, and which requests and analytics events the stub saw.
 */
package site.movi47.app.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.size.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import site.movi47.app.StubRule
import site.movi47.app.appRule
import site.movi47.app.data.Analytics
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net
import site.movi47.stub.BackendStub

/** The browse tabs (Home, Discover, Movies/Series, Anime, My List, Channels, Search) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvBrowseTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = appRule<TvActivity>()

    /**
     * Restores Coil's default loader after homeHeroRowsAndAmbientBackdrop swaps in one with a
     * recording interceptor.
     */
    @After fun defaultImageLoader() = Coil.reset()

    /**
     * Returns a Boolean rather than asserting, so it works both as a poll condition and inside
     * assertFalse.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = compose.waitUntil(10_000) { has(text) }
    /** Opens a tab from Home and waits until Home (and its focus) has left. */
    private fun tab(t: TvTab) {
        compose.onNodeWithContentDescription(t.label).performClick()
        // The Home heading going away is the sign that the switch happened; the wait fails after 5
        // s if it stays.
        compose.waitUntil(5_000) { !has("TONIGHT ON MOVI47") }
    }
    private fun key(k: Key) { compose.onRoot().performKeyInput { pressKey(k) }; compose.waitForIdle() }
    /** Waits until the screen has put focus in its content, not on the rail or Back (a moment after the content lands). */
    private fun focused() = compose.waitUntil(5_000) {
        compose.onAllNodes(isFocused()).fetchSemanticsNodes().any { n ->
            val words = n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
            // A focused node counts only when none of its content descriptions or texts is Back or
            // a tab label, so focus on the rail or on Back keeps the wait going.
            words.none { w -> w == "Back" || TvTab.entries.any { it.label == w } }
        }
    }
    /** The detail page of a film (every card these tests open is one). */
    private fun seeDetail() = see("MOVI47 · FEATURE PRESENTATION")

    /**
     * Signs the seed user in on the server, then reopens the app, whose start reads the session (the first
     * start's own check, begun as a guest, is dropped with that activity and can't land after the sign-in).
     */
    private fun signIn(then: () -> Unit = {}) {
        runBlocking(Dispatchers.IO) { assertTrue(Net.api.signIn("viewer@example.com", "password1")); then() }
        compose.activityRule.scenario.recreate()
    }

    /**
     * Robolectric pops the next intent the activity started, or null if there is none, so each
     * call uses up one launch.
     */
    private fun startedPlayer() = shadowOf(compose.activity).nextStartedActivity

    @Test fun homeHeroRowsAndAmbientBackdrop() {
        // Image requests the size of the whole screen are the ambient backdrop.
        val ambient = CopyOnWriteArrayList<String>()
        val screenH = compose.activity.window.decorView.height
        Coil.setImageLoader(ImageLoader.Builder(compose.activity.applicationContext).components {
            add(Interceptor { chain ->
                if ((chain.size.height as? Dimension.Pixels)?.px == screenH) ambient += chain.request.data.toString()
                chain.proceed(chain.request)
            })
        }.build())
        see("TONIGHT ON MOVI47"); see("Trending now"); see("Starlight Blade")

        compose.onNodeWithText("Play").performClick()
        // The hero may feature any of these three titles, so any of their ids is accepted.
        assertTrue(startedPlayer().getIntExtra("id", 0) in listOf(1001, 1003, 2001))
        compose.onNodeWithText("More info").performClick()
        see("Back")
        // System Back goes through the dispatcher on the UI thread, taking the detail back to
        // Home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        see("Trending now")

        compose.onNodeWithText("Play").requestFocus()
        key(Key.DirectionDown)
        // The focused row snaps to the top, bringing the next HOME rows into view.
        see("FILMS FOR EVERY MOOD"); see("Paper Lanterns")
        compose.waitUntil(5_000) { ambient.isNotEmpty() }
        val first = ambient.last()
        key(Key.DirectionRight)
        compose.waitUntil(5_000) { ambient.last() != first }
        // Every full-screen request so far was for an image under the /img/b path.
        assertTrue(ambient.all { it.contains("/img/b") })
    }

    @Test fun continueWatchingForASignedInUserPlaysFromItsEpisode() {
        see("Trending now")
        assertFalse(has("Continue watching"))
        signIn { Net.api.recordProgress(1003, "tv", 1, 2, 600, 2400, "Night Harbor", "p", "b") }
        // 2400 − 600 = 1800 s remaining, shown as 30 min, with the episode shown as S1 · E2.
        see("Continue watching"); see("S1 · E2  ·  30 min left")
        compose.onNodeWithText("Play").requestFocus()
        // Down from the hero's Play reaches the Continue watching row first, and Centre starts the
        // player on that entry.
        key(Key.DirectionDown); key(Key.DirectionCenter)
        val started = startedPlayer()
        assertEquals(listOf(1003, 1, 2), listOf("id", "season", "episode").map { started.getIntExtra(it, 0) })
    }

    @Test fun discoverMoodOpensItsCategoryGrid() {
        tab(TvTab.Discover)
        see("Adrenaline"); see("Trending now"); see("Abyss Runner")
        compose.onNodeWithText("Adrenaline").performClick()
        see("DISCOVER"); see("Tiger of Madurai")
        // Waiting for the mood page's heading to go ensures focus is looked for in the category
        // grid, not on the mood page.
        compose.waitUntil(5_000) { !has("WHAT ARE YOU IN THE MOOD FOR?") }
        focused(); key(Key.DirectionCenter)
        seeDetail()
    }

    @Test fun moviesAndSeriesShowTheirRows() {
        tab(TvTab.Movies)
        see("Popular films"); see("Absolute Zero")
        assertFalse(has("Night Harbor"))
        tab(TvTab.Series)
        see("Popular series"); see("Seoul After Rain")
    }

    @Test fun animeGridLoadsTheNextPageNearTheEnd() {
        tab(TvTab.Anime)
        see("BEYOND IMAGINATION"); see("Starlight Blade"); see("Lantern Fox")
        val pages = BackendStub.recorded.filter { it.path.endsWith("/api/category") && it.query.orEmpty().contains("slug=anime") }
            .map { it.query.orEmpty().substringAfter("page=").take(1) }
        // Exactly two requests: page 1 on opening and page 2 once the grid nears its end; any
        // other fetch fails here.
        assertEquals(listOf("1", "2"), pages)
    }

    @Test fun myListShowsTheUsersTitlesAndAGuestsEmptyState() {
        tab(TvTab.MyList)
        see("Nothing saved yet")
        // The title is added on the server before the recreate, so the new start sees it for the
        // signed-in user.
        signIn { Net.api.addToList(CatalogTitle(1002, "movie", "Absolute Zero", poster = "p")) }
        // The recreated activity opens on Home, so My List is opened again.
        tab(TvTab.MyList)
        see("Absolute Zero")
        assertFalse(has("Nothing saved yet"))
        focused(); key(Key.DirectionCenter)
        seeDetail()
    }

    @Test fun channelsSwitchChannelAndType() {
        tab(TvTab.Channels)
        see("Netflix"); see("Abyss Runner"); focused()
        // Focus starts on the first channel; Right then OK picks the next one.
        key(Key.DirectionRight); key(Key.DirectionCenter)
        see("Paper Lanterns")
        assertFalse(has("Abyss Runner"))
        compose.onNodeWithText("Series").performClick()
        see("Seoul After Rain")
        assertFalse(has("Paper Lanterns"))
        // Switching to Series refetched with the picked channel and type=tv in the same query.
        assertTrue(BackendStub.recorded.any { it.query.orEmpty().contains("channel=prime-video") && it.query.orEmpty().contains("type=tv") })
    }

    @Test fun searchHintResultsNoMatchAndDownIntoResults() {
        tab(TvTab.Search)
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("a")
        // One letter is below the two-letter minimum, so only the hint shows.
        see("Results appear as you type (2+ letters)")
        field.performTextReplacement("zzq")
        see("No titles found.")
        field.performTextReplacement("ab")
        see("Abyss Runner"); see("Absolute Zero"); see("2 RESULTS")
        field.requestFocus()
        key(Key.DirectionDown); key(Key.DirectionCenter)
        seeDetail()
        Analytics.flush()
        // The search event with query ab reaches the stub only after Analytics.flush.
        compose.waitUntil(5_000) { BackendStub.tracked.any { it.contains("\"query\":\"ab\"") } }
    }
}

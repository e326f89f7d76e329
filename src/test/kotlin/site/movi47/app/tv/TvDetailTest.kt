/*
 * Exercises the TV title detail screen on a TV-sized screen. Titles are reached from Home, Search
 * or My List, and the tests check the detail's text, season loading, resume state, My List
 * toggling and a load failure. Keys go through the activity's dispatchKeyEvent as a down and up
 * pair, and press clicks a button while skipping a rail item with the same label. Server calls
 * made by the test run on the IO dispatcher through io. signIn also refreshes SessionState, so the
 * running activity sees the session without a recreate.
 */
package site.movi47.app.tv

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import site.movi47.app.data.SessionState
import site.movi47.app.player.PlayerActivity
import site.movi47.stub.BackendStub

/** Title detail against the stand-in server, driven as a user on a TV-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvDetailTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = appRule<TvActivity>()

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String) = compose.waitUntil(10_000) { has(text) }
    /** Clicks the button labelled [text] (not the rail item of the same name). */
    private fun press(text: String) {
        shows(text)
        // Requires a clickable node with the text but without a content description equal to it,
        // which filters out the rail item.
        compose.onNode(hasText(text) and hasClickAction() and !hasContentDescription(text)).performClick()
    }
    /**
     * Blocks the test thread until the block finishes on Dispatchers.IO, then returns the block's
     * result.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    private fun signIn() = io {
        assertTrue(Net.api.signIn("viewer@example.com", "password1"))
        // Refreshes the app's session state after the server sign-in, so screens that are already
        // open read the signed-in user.
        runBlocking { SessionState.refresh() }
    }

    /** Presses a remote key, delivered through the activity as the system does. */
    private fun key(code: Int) {
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    /** Searches [query], moves Down into the results and opens the first with the centre key. */
    private fun open(query: String, title: String) {
        compose.onNodeWithContentDescription(TvTab.Search.label).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        shows(title)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Pops the next started intent and fails unless it targets PlayerActivity.
     */
    private fun played(): Intent = shadowOf(compose.activity).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component?.className)
    }

    @Test fun movieFromHomeShowsMetaRecommendationsAndPlays() {
        // From the hero's Play, Down reaches the first "Trending now" card: Abyss Runner.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Play") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("87% match  ·  2021  ·  2h 15m  ·  Action / Science Fiction / Thriller")
        shows("More like Abyss Runner")
        shows("Mecha Dawn")
        press("Play")
        val i = played()
        assertEquals(1001, i.getIntExtra("id", 0))
        assertEquals("movie", i.getStringExtra("type"))
        // A movie launch carries no season extra.
        assertNull(i.getSerializableExtra("season"))
        // Down from Play to the first recommendation, which opens its own detail.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Play S1 · E1")
    }

    @Test fun seriesLoadsTheChosenSeasonFromTheServer() {
        open("night", "Night Harbor")
        shows("Play S1 · E1")
        shows("Low Tide")
        compose.onAllNodesWithText("Season 2")[0].performClick()
        shows("New Berth")
        // Season 2 came from a catalogue request that carried both id=1003 and season=2.
        assertTrue(BackendStub.recorded.any { it.path == "/api/catalog" && "id=1003" in it.query.orEmpty() && "season=2" in it.query.orEmpty() })
        press("Play S1 · E1")
        val i = played()
        assertEquals(1003, i.getIntExtra("id", 0))
        // Play still targets episode 1 after season 2 is viewed; the episode is read as a
        // Serializable extra.
        assertEquals(1, i.getSerializableExtra("episode"))
    }

    @Test fun savedProgressResumesThatEpisode() {
        signIn()
        // Progress on season 2, episode 3 (600 of 1200) makes the detail offer Resume for that
        // episode.
        io { Net.api.recordProgress(1003, "tv", 2, 3, 600, 1200, "Night Harbor", "", "") }
        open("night", "Night Harbor")
        shows("Resume S2 · E3")
        shows("Lighthouse")
        press("Resume S2 · E3")
        val i = played()
        assertEquals(2, i.getSerializableExtra("season"))
        assertEquals(3, i.getSerializableExtra("episode"))
    }

    @Test fun myListToggleReachesTheServer() {
        signIn()
        open("abyss", "Abyss Runner")
        press("My List")
        shows("In My List")
        // Polls the server's watchlist until title 1001 is in it.
        compose.waitUntil(10_000) { io { Net.api.watchlist() }.any { it.idInt == 1001 } }
        Analytics.flush()
        compose.waitUntil(10_000) { BackendStub.tracked.any { "watchlist_add" in it } }
        press("In My List")
        compose.waitUntil(10_000) { io { Net.api.watchlist() }.isEmpty() }
    }

    @Test fun aTitleThatFailsToLoadShowsTheError() {
        signIn()
        // The title exists only as a list entry; opening its detail then fails, as the error text
        // shows.
        io { Net.api.addToList(CatalogTitle(id = 9999, mediaType = "movie", title = "Lost Reel")) }
        compose.onNodeWithContentDescription(TvTab.MyList.label).performClick()
        shows("Lost Reel")
        // The grid focuses its first card; the centre key opens it.
        compose.waitUntil(10_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().any { it.boundsInRoot.left > 200f } }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        shows("Couldn't load this title. Press BACK and try again.")
    }
}

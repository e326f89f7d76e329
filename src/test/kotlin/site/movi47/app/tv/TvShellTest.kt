/*
 * Checks the TV shell under Robolectric on a TV-sized screen. It covers the rail opening each tab,
 * the rail's pin state saved in shared preferences across a recreate, and Back unwinding from
 * detail to tab to app. It also covers the Account tab's sign-in and sign-out. Helpers poll for
 * visible text, click rail items by content description, and send Back as a down and up pair
 * through the activity. homeSettled waits until the hero's Play holds focus.
 */
package site.movi47.app.tv

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import site.movi47.app.StubRule
import site.movi47.app.appRule

/** The TV shell (rail, pin, Back) and the Account tab, driven as a user on a TV-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvShellTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = appRule<TvActivity>()

    private fun shows(text: String, timeoutMs: Long = 5_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Rail items are found by the tab's label as content description.
     */
    private fun tab(t: TvTab) = compose.onNodeWithContentDescription(t.label).performClick()

    /** The remote's Back key, through the activity as the system delivers it. */
    private fun back() {
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        compose.waitForIdle()
    }

    /** Home has loaded its hero and put focus on its Play button. */
    private fun homeSettled() {
        shows("TONIGHT ON MOVI47")
        // Waits for focus as well as text, because later key steps start from the focused Play.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasText("Play")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun railOpensEachTab() {
        // Home first, with every tab on the pinned rail.
        TvTab.entries.forEach { compose.onNodeWithContentDescription(it.label).assertIsDisplayed() }
        shows("TONIGHT ON MOVI47")
        // mapOf keeps insertion order, so the tabs are visited in this order and the walk ends
        // back on Home.
        val marks = mapOf(
            TvTab.Search to "Find anything", TvTab.Discover to "WHAT ARE YOU IN THE MOOD FOR?",
            TvTab.Channels to "EVERY STREAMER, ONE PLACE", TvTab.Movies to "FILMS FOR EVERY MOOD",
            TvTab.Series to "WORLDS WORTH RETURNING TO", TvTab.Anime to "BEYOND IMAGINATION",
            TvTab.MyList to "SAVED FOR LATER", TvTab.Account to "Welcome back", TvTab.Home to "TONIGHT ON MOVI47",
        )
        var prev = "TONIGHT ON MOVI47"
        marks.forEach { (t, text) ->
            tab(t); shows(text)
            // Waiting for the previous tab's mark to go away shows that the screen changed, not
            // just that the new text appeared.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(prev).fetchSemanticsNodes().isEmpty() }
            prev = text
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun pinIsSavedAndKeptAfterRecreate() {
        homeSettled()
        compose.onNodeWithText("TV Series").assertIsDisplayed()
        compose.onNodeWithContentDescription("Collapse menu").performClick()
        compose.waitForIdle()
        // Unpinned and unfocused, the rail collapses to icons: no labels.
        assertTrue(compose.onAllNodesWithText("TV Series").fetchSemanticsNodes().isEmpty())
        val prefs = compose.activity.getSharedPreferences("movi47-tv", Context.MODE_PRIVATE)
        // The default here is true, so reading false shows that collapsing wrote the preference.
        assertFalse(prefs.getBoolean("menu-open", true))

        // Recreating rebuilds the activity, so a collapsed rail afterwards comes from the stored
        // preference.
        compose.activityRule.scenario.recreate()
        homeSettled()
        assertTrue(compose.onAllNodesWithText("TV Series").fetchSemanticsNodes().isEmpty())

        // Left from the hero enters the rail, which opens while it holds focus; Up twice reaches
        // the pin toggle, and Centre pins it again.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        shows("TV Series")
        compose.onNodeWithContentDescription("Keep menu open").assertExists()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp); pressKey(Key.DirectionUp); pressKey(Key.DirectionCenter) }
        compose.onNodeWithContentDescription("Collapse menu").assertExists()
        // The default here is false, so reading true shows that pinning wrote the preference
        // again.
        assertTrue(compose.activity.getSharedPreferences("movi47-tv", Context.MODE_PRIVATE).getBoolean("menu-open", false))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun backPopsDetailThenTabThenLeaves() {
        tab(TvTab.Search)
        // Focus is requested on the field so the Down key that follows leaves from it.
        compose.onNode(hasSetTextAction()).requestFocus().performTextReplacement("abyss")
        shows("Abyss Runner")
        // Down from the field moves into the results; Centre opens the focused poster.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionCenter) }
        shows("Back")
        // The Search screen must be gone first, so the first Back has only the detail to pop.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Find anything").fetchSemanticsNodes().isEmpty() }
        back()
        shows("Find anything")
        back()
        shows("TONIGHT ON MOVI47")
        assertTrue(compose.onAllNodesWithText("Find anything").fetchSemanticsNodes().isEmpty())
        // After two presses the activity is back on Home and still alive; only the third Back,
        // pressed on Home, finishes it.
        assertFalse(compose.activity.isFinishing)
        back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test fun accountSignInRulesProfileAndSignOut() {
        tab(TvTab.Account)
        shows("Welcome back")
        compose.onNodeWithText("Sign in").performClick()
        shows("Enter your email and password.")

        // Fields in screen order: index 0 takes the email, index 1 the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("viewer@example.com")
        fields[1].performTextReplacement("wrong-pass")
        compose.onNodeWithText("Sign in").performClick()
        shows("That email and password didn't match. Use the same account as on cinema.example.")

        // Only the password is replaced; the email entered earlier is reused.
        fields[1].performTextReplacement("password1")
        compose.onNodeWithText("Sign in").performClick()
        // The signed-in profile shows the account's name and its email.
        shows("Test Viewer")
        compose.onNodeWithText("viewer@example.com").assertIsDisplayed()

        compose.onNodeWithText("Sign out").performClick()
        // Signing out brings back the signed-out greeting.
        shows("Welcome back")
    }
}

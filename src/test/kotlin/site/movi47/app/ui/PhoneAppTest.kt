/*
 * Drives PhoneActivity end to end under Robolectric on a 411×891 dp screen and finds every node by
 * its visible text. Small helpers first wait up to ten seconds for a text, then act on it: tap for
 * on-screen content and tab for the bottom bar. Each test walks one user flow and then checks one
 * of three things: the text on screen, the Intent the activity started, or the requests that
 * BackendStub.recorded captured. Tests that need an e-mailed code read BackendStub.lastSentCode,
 * and the update test changes BackendStub.release between two checks.
 */
package site.movi47.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.movi47.app.StubRule
import site.movi47.app.appRule
import site.movi47.app.player.PlayerActivity
import site.movi47.stub.BackendStub
import site.movi47.stub.ReleaseOffer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneAppTest {
    /**
     * A lower order makes this the outer rule, so it is applied before the compose rule launches
     * the activity and is finished after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = appRule<PhoneActivity>()

    /**
     * Looks once, without waiting, so a negative check such as assertTrue(!has(x)) is only
     * meaningful after see has waited for something on the same screen.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout failure if the text never appears within 10 s, which fails the
     * test at that step.
     */
    private fun see(text: String) = compose.waitUntil(10_000) { has(text) }
    /** Taps the first node with [text] (screen content comes before the bottom bar). */
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text).onFirst().performClick() }
    /** Taps a bottom-bar tab (the last node with its label). */
    private fun tab(text: String) { see(text); compose.onAllNodesWithText(text).onLast().performClick() }
    /**
     * Goes through the activity's OnBackPressedDispatcher on the UI thread, so back handlers
     * registered by the screens receive it as they would a system back.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * The index counts editable nodes in tree order on the current form, so field 0 is its first
     * text field; clearing first makes a retype replace the value instead of appending to it.
     */
    private fun type(field: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[field].run { performTextClearance(); performTextInput(text) }

    @Test fun discoverRailsSeeAllAndTitleDetailPlays() {
        see("Trending Now"); see("New Releases"); see("Abyss Runner")
        tap("See all ›")
        see("BROWSE"); see("Seoul After Rain")
        back()
        see("See all ›")
        tap("Abyss Runner")
        see("MOVI47 · FEATURE PRESENTATION")
        tap("Play")
        // nextStartedActivity removes and returns the Intent Robolectric recorded, so Play must
        // start PlayerActivity rather than navigate within Compose.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // getIntExtra falls back to 0, so a missing "id" extra fails here rather than passing.
        assertEquals(1001, started.getIntExtra("id", 0))
        // Back after Play still lands on the Discover rail, so the detail screen must stay beneath
        // it.
        back()
        see("See all ›")
    }

    @Test fun emptyShortsChannelAndGuestListShowTheirEmptyState() {
        tab("Shorts")
        tap("Tamil"); see("Nothing here yet.")
        tab("Channels")
        tap("ZEE5"); see("ZEE5 is not available here")
        tab("Account")
        tap("My List"); see("Your list is empty")
    }

    @Test fun moviesAndSeriesGridsKeepTheirType() {
        tab("Movies")
        // Absence is checked only after see has shown a grid item, so the grid has already loaded
        // when Night Harbor is looked for.
        see("Paper Lanterns"); assertTrue(!has("Night Harbor"))
        tab("Series")
        see("Night Harbor"); assertTrue(!has("Paper Lanterns"))
    }

    @Test fun channelsSwitchChannelAndType() {
        tab("Channels")
        see("Abyss Runner"); assertTrue(!has("Night Harbor"))
        tap("Series")
        see("Night Harbor"); assertTrue(!has("Abyss Runner"))
        tap("Prime Video")
        see("Seoul After Rain"); assertTrue(!has("Night Harbor"))
        // Requires one catalog request that carries both the channel and the type=tv chosen by the
        // two taps; query!! throws on a matching path recorded without a query.
        assertTrue(BackendStub.recorded.any { it.path.endsWith("design2/catalog") && it.query!!.contains("channel=prime-video") && it.query!!.contains("type=tv") })
    }

    @Test fun shortsFilterPageAndOpenAReelWithALockedEpisode() {
        tab("Shorts")
        // Seven dramas come four a page: the seventh only arrives with page 2.
        see("Dil Ki Baat"); see("Second Chance Bride"); see("10 Eps")
        tap("English")
        // The old list may still be shown until the filtered page arrives, so the test waits for
        // Dil Ki Baat to disappear instead of checking once.
        see("Midnight Contract"); compose.waitUntil(10_000) { !has("Dil Ki Baat") }
        tap("Midnight Contract")
        see("Episode 1 of 15")
        // Five free episodes: swiping on past them reaches a locked one (a fling may skip a page).
        val locked = { compose.onAllNodesWithText("is locked", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Each pass swipes only while no locked notice is shown, and waits for idle so the pager
        // settles before the next check, giving at most nine swipes.
        repeat(9) { if (!locked()) { compose.onRoot().performTouchInput { swipeUp() }; compose.waitForIdle() } }
        compose.waitUntil(10_000) { locked() }
        val text = compose.onAllNodesWithText("is locked", substring = true).fetchSemanticsNodes().first()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        // find(text)!! fails if the notice doesn't match the pattern; the text doubles as the
        // assertion message, and the episode number must be past the five free ones.
        assertTrue(text, Regex("Episode (\\d+) is locked").find(text)!!.groupValues[1].toInt() >= 6)
        // Confirms that the reel fetched its episodes by the drama's key.
        assertTrue(BackendStub.recorded.any { it.path.endsWith("shorts/episodes") && it.query!!.contains("key=midnight-contract") })
        back()
        see("For You")
    }

    /** Native graphics measure text as a phone does, so a squeezed My List pill would show no label. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun accountSignInWrongAndRightPasswordThenMyListAndSignOut() {
        tab("Account")
        see("Guest")
        tap("Sign in / Create account")
        see("Welcome back")
        // Field 0 is the email and field 1 the password on the sign-in form.
        type(0, "viewer@example.com"); type(1, "wrong-password")
        tap("Sign in")
        see("Wrong email or password.")
        // Only the password is retyped; the email kept from the failed attempt is reused.
        type(1, "password1")
        tap("Sign in")
        see("Test Viewer"); see("viewer@example.com")
        tab("Series")
        tap("Night Harbor")
        see("Play S1 · E1")
        // useUnmergedTree reaches the label's own text node, so the assertion fails if the pill's
        // label is laid out without room to show.
        compose.onNodeWithText("My List", useUnmergedTree = true).assertIsDisplayed()
        tap("My List")
        see("In My List")
        back()
        tab("Account")
        tap("My List")
        see("Night Harbor")
        back()
        // Sign out must return the account tab to the Guest state.
        tap("Sign out")
        see("Guest")
    }

    @Test fun signUpWithTheEmailedCodeSignsIn() {
        tab("Account")
        tap("Sign in / Create account")
        tap("Create an account")
        see("Create your account")
        type(0, "Newbie"); type(1, "viewer@example.com"); type(2, "longpassword")
        tap("Send code")
        // This address is taken, so Send code must refuse it before any code is sent.
        see("An account with this email already exists.")
        type(1, "new@example.com")
        tap("Send code")
        see("We sent a 6-digit code to new@example.com.")
        // Once a code has been sent, the form shows the code field as field 0.
        type(0, "000000")
        tap("Verify & continue")
        see("Invalid or expired code.")
        // lastSentCode!! fails if no code was recorded; the real code is typed only after a wrong
        // one has been rejected.
        type(0, BackendStub.lastSentCode!!)
        tap("Verify & continue")
        see("Newbie"); see("new@example.com")
    }

    @Test fun resetChecksCodeThenLengthThenMatchAndSignsIn() {
        tab("Account")
        tap("Sign in / Create account")
        tap("Forgot password?")
        type(0, "viewer")
        tap("Send reset code"); see("Enter the email you signed up with.")
        type(0, "viewer@example.com")
        tap("Send reset code")
        see("Choose a new password")
        val code = BackendStub.lastSentCode!!
        // All three fields start wrong, so each Save tap reports only the first failing check:
        // digits, then length, then match.
        type(0, "123"); type(1, "short"); type(2, "other")
        tap("Save new password"); see("Enter all 6 digits of the code.")
        type(0, code)
        tap("Save new password"); see("The new password needs at least 8 characters.")
        type(1, "brand-new-pass")
        tap("Save new password"); see("The two passwords don't match.")
        type(2, "brand-new-pass")
        tap("Save new password")
        see("Test Viewer")
    }

    @Test fun aboutCheckReportsTheOfferOrLatest() {
        tab("About")
        tap("Check for updates")
        // This first check expects no newer release; setting a versionCode of 5 then makes the
        // next check offer 2.0.0.
        see("You're on the latest version.")
        BackendStub.release = ReleaseOffer(5, "2.0.0")
        tap("Check for updates")
        see("Version 2.0.0 is available.")
    }
}

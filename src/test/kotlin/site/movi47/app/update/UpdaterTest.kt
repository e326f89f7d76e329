/*
 * Tests the TV activity's in-app update flow against BackendStub. Each test sets the offered
 * release and advances the main looper past the start-up delay so that the version check runs. It
 * then checks one of four things: the dialog text, the APK requests recorded, the installer
 * Intent, or the activity's progress, downloading and pendingUpdate fields. The flows cover a good
 * download, a checksum mismatch with a retry, a forced update and no update.
 */
package site.movi47.app.update

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import site.movi47.app.StubRule
import site.movi47.app.appRule
import site.movi47.app.tv.TvActivity
import site.movi47.stub.BackendStub
import site.movi47.stub.ReleaseOffer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = appRule<TvActivity>()

    /** Sets what the stand-in offers, then lets the 2.5 s start-up delay pass. */
    private fun offer(release: ReleaseOffer?) {
        BackendStub.release = release
        // idleMainLooper runs the tasks posted within that span, so the delayed check only fires
        // after release is set.
        ShadowLooper.idleMainLooper(2600, MILLISECONDS)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts recorded download requests by the TV APK file name in their path.
     */
    private fun apkRequests() = BackendStub.recorded.count { "movi47-tv" in it.path }
    /**
     * Sends a full key press, down and then up, to the latest dialog's window, so the dialog's own
     * back handling decides whether it closes.
     */
    private fun pressBack() = ShadowDialog.getLatestDialog().run {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    @Test fun offeredUpdateDownloadsAndStartsTheInstaller() {
        offer(ReleaseOffer(2, "2.0.0", "Faster start-up", false, false))
        compose.waitUntil(5_000) { shown("Version 2.0.0") }
        assertTrue(shown("Faster start-up") && shown("Later"))
        compose.onNodeWithText("Update").performClick()
        var intent: Intent? = null
        // Polls until the download has finished and an activity was started, keeping the consumed
        // Intent for the checks below.
        compose.waitUntil(10_000) { intent = shadowOf(compose.activity).nextStartedActivity; intent != null }
        // single() also asserts that exactly one file was left in the updates cache directory.
        val file = File(compose.activity.cacheDir, "updates").listFiles()!!.single()
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        // The content URI must use the app's updates authority and name the downloaded file, so
        // the installer reads it through that provider.
        assertEquals("site.movi47.app.updates", intent!!.data!!.authority)
        assertEquals(file.name, intent!!.data!!.lastPathSegment)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(1f, compose.activity.progress)
    }

    @Test fun wrongShaInstallsNothingAndCanBeRetriedThenDismissed() {
        offer(ReleaseOffer(2, "2.0.0", "Faster start-up", false, true))
        compose.waitUntil(5_000) { shown("Version 2.0.0") }
        // Two rounds prove a failed checksum leaves the dialog usable: each Update tap adds
        // exactly one APK request and then stops downloading. Each round must start nothing, reset
        // progress to 0 and leave no file in the updates directory.
        for (n in 1..2) {
            compose.onNodeWithText("Update").performClick()
            compose.waitUntil(10_000) { apkRequests() == n && !compose.activity.downloading }
            assertNull(shadowOf(compose.activity).nextStartedActivity)
            assertEquals(0f, compose.activity.progress)
            assertEquals(0, File(compose.activity.cacheDir, "updates").listFiles()!!.size)
        }
        // A dialog that isn't forced closes on back once the attempts have failed.
        pressBack()
        assertFalse(shown("Version 2.0.0"))
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        offer(ReleaseOffer(2, "2.0.0", "Faster start-up", true, false))
        compose.waitUntil(5_000) { shown("Version 2.0.0") }
        assertFalse(shown("Later"))
        // Back must leave a forced dialog on screen.
        pressBack()
        assertTrue(shown("Version 2.0.0"))
    }

    @Test fun noNewerVersionShowsNoDialog() {
        offer(null)
        // Waits until the version request has actually reached the stub.
        compose.waitUntil(5_000) { BackendStub.recorded.any { "app/version" in it.path } }
        // The pause lets the answer come back from the stub's threads; the looper and Compose are
        // then idled so that any dialog it posted would be shown before the null checks.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
        assertNull(compose.activity.pendingUpdate)
        assertNull(ShadowDialog.getLatestDialog())
    }
}

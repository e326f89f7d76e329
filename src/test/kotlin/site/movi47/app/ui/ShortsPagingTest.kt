package site.movi47.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import site.movi47.app.StubRule

/** The reel's paging when a swipe cancels its fetch, under the rule's own dispatcher (fetches run off the main thread). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortsPagingTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<PhoneActivity>()

    private fun see(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun reelSwipedBackWhileABatchLoadsFetchesItLater() {
        see("Shorts"); compose.onAllNodesWithText("Shorts").onLast().performClick()
        see("Midnight Contract"); compose.onAllNodesWithText("Midnight Contract").onFirst().performClick()
        see("Episode 1 of 15")
        // A server that holds the app's episode requests (and drops any other) until the test answers them.
        val gate = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val held = CopyOnWriteArrayList<Pair<String, Socket>>()
        thread(isDaemon = true) { runCatching { while (true) gate.accept().let {
            val line = it.getInputStream().bufferedReader().readLine().orEmpty()
            if ("shorts/episodes" in line) held += line to it else it.close() } } }
        val answer = { held.removeAt(0).second.use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray()) } }
        val swipe = { up: Boolean ->
            compose.onRoot().performTouchInput { if (up) swipeUp(durationMillis = 1500) else swipeDown(durationMillis = 1500) }
            compose.waitForIdle(); Thread.sleep(300)
        }
        System.setProperty("movi47.base", "http://127.0.0.1:${gate.localPort}")
        try {
            repeat(11) { if (held.isEmpty()) swipe(true) }
            // Back one episode while episodes 13+ load, so the answer reaches a cancelled fetch.
            swipe(false); answer()
            swipe(true)
            compose.waitUntil(10_000) { held.any { "start=13&" in it.first } }
            // Left before the answer, so no fetch goes on after the test.
            compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED); answer()
        } finally { gate.close(); held.forEach { it.second.close() } }
    }
}

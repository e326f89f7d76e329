package site.movi47.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.StubRule
import site.movi47.stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val stub = StubRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Bodies with 3 and 5 events give one list of 8, in the order the bodies were recorded.
     */
    private fun events(bodies: List<String>): List<JSONObject> = bodies.flatMap { b ->
        JSONObject(b).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }
    }
    private fun tracked() = events(BackendStub.tracked)
    /**
     * Polls every 20 ms for up to 10 s; check throws IllegalStateException("timed out") once the
     * deadline passes.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test fun eighthEventSendsTheBatchWithTheDeviceBeforeTheTimer() {
        Analytics.search("drain"); Analytics.flush()
        waitFor { tracked().any { it.optString("query") == "drain" } }
        repeat(7) { Analytics.search("batch$it") }
        Analytics.search("x".repeat(200))
        waitFor { tracked().any { it.optString("query").startsWith("x") } }
        // A 200-character query must arrive cut to its first 120 characters.
        assertEquals(120, tracked().single { it.optString("query").startsWith("x") }.getString("query").length)
        val body = JSONObject(BackendStub.tracked.first { "batch0" in it })
        // The deviceId sent with the batch must match the one kept in the "movi47_analytics"
        // preferences.
        val deviceId = app.getSharedPreferences("movi47_analytics", Context.MODE_PRIVATE).getString("deviceId", null)
        assertEquals(deviceId, body.getJSONObject("device").getString("deviceId"))
    }

    /**
     * This test uses its own server, whose handler blocks the first send so that 300 more events
     * pile up behind it.
     */
    @Test fun whileASendIsStuckTheQueueKeepsOnlyTheNewest120() {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        val bodies = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler signals that a request arrived and waits for release before it keeps the
            // body, then answers 204 with no body.
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                arrived.countDown(); release.await(); bodies += body
                ex.sendResponseHeaders(204, -1); ex.close()
            }
            start()
        }
        try {
            System.setProperty("movi47.base", "http://127.0.0.1:${server.address.port}")
            Analytics.search("first"); Analytics.flush()
            // Queues nothing more until the first send is known to be in flight.
            assertTrue(arrived.await(10, TimeUnit.SECONDS))
            repeat(300) { Analytics.search("q$it") }
            release.countDown()
            waitFor { events(bodies).any { it.optString("query") == "q299" } }
            // Every body holds at most 120 events, fewer than 300 q events arrive, and q299 does
            // arrive, so older events were dropped and the newest kept.
            assertTrue(bodies.all { JSONObject(it).getJSONArray("events").length() <= 120 })
            assertTrue(events(bodies).count { it.optString("query").startsWith("q") } < 300)
        } finally {
            // Counting down again frees a handler still blocked if an assertion above failed.
            release.countDown(); server.stop(0)
            System.setProperty("movi47.base", BackendStub.start())
        }
    }

    @Test fun crashIsSavedHandedOnAndReportedOnceOnNextInit() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // The recorder is installed before installCrashCatcher, so the catcher must pass the crash
        // on to the handler it replaced; assertSame proves that.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn = t }
        val crash = IllegalStateException("wrapper", RuntimeException("root cause"))
        try {
            Analytics.installCrashCatcher(app)
            // Calls the installed handler directly instead of crashing a real thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertSame(crash, handedOn)
        // The saved crash is reported on the next init as a play_error event: errorCode comes from
        // the root cause's class, and the title from its message and the frame that threw.
        Analytics.init(app); Analytics.flush()
        waitFor { tracked().any { it.optString("provider") == "app_crash" } }
        val report = tracked().single { it.optString("provider") == "app_crash" }
        assertEquals("play_error", report.getString("type"))
        assertEquals("RuntimeException v1", report.getString("errorCode"))
        assertTrue(report.getString("title"), report.getString("title").startsWith("root cause @ AnalyticsTest."))
        // A second init must not report the same crash again, so only one app_crash event is ever
        // tracked.
        Analytics.init(app); Analytics.search("after"); Analytics.flush()
        waitFor { tracked().any { it.optString("query") == "after" } }
        assertEquals(1, tracked().count { it.optString("provider") == "app_crash" })
    }
}

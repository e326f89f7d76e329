package site.movi47.app.data

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.update.Updater
import site.movi47.stub.BackendStub

/**
 * The client's error paths, its media stub stripping and the update check's conditions, against a tiny server that
 * answers every request with [status] and [body].
 */
@RunWith(RobolectricTestRunner::class)
class ApiErrorTest {
    private var status = 500
    private var body = "oops"
    /**
     * When set, raw is sent as-is in place of body; the media test uses it for binary payloads.
     */
    private var raw: ByteArray? = null
    /**
     * Port 0 lets the system pick a free port; the server is built with the test instance and
     * started in start().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val bytes = raw ?: body.toByteArray()
            // The length is the exact byte count, so the client reads a complete response.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
    /**
     * Read on each use, not captured once.
     */
    private val api get() = Net.api

    @Before fun start() {
        server.start()
        System.setProperty("movi47.base", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stop() {
        server.stop(0)
        System.setProperty("movi47.base", BackendStub.start())
    }

    /** Each throwing call, by name. */
    private val fetches: List<Pair<String, () -> Any?>> = listOf(
        "catalog" to { api.catalog() }, "category" to { api.category("anime", 1) },
        "search" to { api.search("secret words") }, "details" to { api.details(1, "tv", 2) },
        "streams" to { api.streams("movie", 1) }, "history" to { api.history() },
        "channel" to { api.channel("netflix", "US", "movie", 1) }, "shorts" to { api.shorts("en", 1) },
        "shortEpisodes" to { api.shortEpisodes("k", 1, 10) }, "appVersion" to { api.appVersion(1) },
        "appNotifications" to { api.appNotifications() },
    )

    /** The calls that swallow failures must give their fallback for any failure. */
    private fun assertFallbacks() {
        assertEquals(emptyList<SocialLink>(), api.socials())
        assertEquals(ProgressResponse(), api.progressFeed())
        assertEquals(0L, api.resumeMs(1, "movie", null, null))
        assertEquals(emptyList<WatchlistItem>(), api.watchlist())
        assertNull(api.session())
        assertFalse(api.signIn("viewer@example.com", "password1"))
        // Writes that never throw.
        api.signOut(); api.addToList(CatalogTitle(id = 1)); api.removeFromList(1, "movie"); api.removeHistory(1, "movie")
        api.recordProgress(1, "movie", null, null, 5, 10, "t", "p", "b")
    }

    @Test fun httpErrorThrowsFromFetchesWithPathOnlyAndFallsBackElsewhere() {
        for ((name, call) in fetches) {
            val e = assertThrows(name, IllegalStateException::class.java) { call() }
            // The message carries the status and the request path only: neither the search words
            // nor any query string may appear in it.
            assertTrue(name + ": " + e.message, e.message!!.startsWith("HTTP 500 for /api/"))
            assertFalse(e.message!!.contains("secret") || e.message!!.contains("?"))
        }
        assertFallbacks()
    }

    @Test fun badJsonThrowsFromFetchesAndFallsBackElsewhere() {
        // A 200 with cut-off JSON must surface as SerializationException from every fetch.
        status = 200; body = "{\"items\": [ {broken"
        for ((name, call) in fetches) assertThrows(name, SerializationException::class.java) { call() }
        assertFallbacks()
    }

    @Test fun formPostsReturnServerErrorOrGenericMessageAndNullOnSuccess() {
        // A 400 with a JSON error field gives that text; a 502 with an HTML body has no such
        // field, so the generic "Request failed (502)" comes back; a 200 gives null.
        status = 400; body = "{\"error\":\"Email already registered\"}"
        assertEquals("Email already registered", api.signUpRequest("a@b.c", "password1", null))
        body = "<html>bad gateway</html>"; status = 502
        assertEquals("Request failed (502)", api.resetRequest("a@b.c"))
        status = 200; body = "{}"
        assertNull(api.signUpVerify("a@b.c", "123456"))
        assertNull(api.resetVerify("a@b.c", "123456", "password2"))
    }

    @Test fun formPostsLetNetworkFailuresThrough() {
        // Binds a free port and closes it at once, so connecting there is refused and the form
        // posts must throw IOException.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("movi47.base", "http://127.0.0.1:$closed")
        assertThrows(IOException::class.java) { api.signUpRequest("a@b.c", "password1", "A") }
        assertThrows(IOException::class.java) { api.resetVerify("a@b.c", "1", "password2") }
        // The calls with fallbacks still return their fallbacks when no connection can be made.
        assertFallbacks()
    }

    @Test fun mediaStartingWithAnImageStubIsCutToItsFirstTsPacketOtherMediaPassesUnchanged() {
        status = 200
        // Three 188-byte packets, with 0x47 at offsets 0, 188 and 376 and filler bytes elsewhere.
        val ts = ByteArray(188 * 3) { if (it % 188 == 0) 0x47 else 1 }
        val media = Request.Builder().url(Net.url("seg0.ts")).build()
        // Six stub bytes before the packets; the body read back must be exactly the three packets.
        raw = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 0) + ts
        Net.mediaClient.newCall(media).execute().use { assertArrayEquals(ts, it.body!!.bytes()) }
        // A body that doesn't begin with the image stub comes back byte for byte.
        raw = "RIFF".toByteArray() + ts
        Net.mediaClient.newCall(media).execute().use { assertArrayEquals(raw, it.body!!.bytes()) }
    }

    @Test fun updateCheckOffersOnlyANewerMovi47TvApkAndPassesForcedOn() {
        status = 200
        val apk = "http://127.0.0.1/files/movi47-tv-2.apk"
        // Builds an answer from the flags, adding "latest" only when asked, and runs Updater.check
        // on the IO dispatcher.
        fun check(update: Boolean, forced: Boolean = false, code: Int = 2, url: String = apk, latest: Boolean = true): Updater.Available? {
            val l = if (latest) ""","latest":{"versionCode":$code,"versionName":"2.0","apkUrl":"$url"}""" else ""
            body = """{"updateAvailable":$update,"forced":$forced$l}"""
            return runBlocking(Dispatchers.IO) { Updater.check() }
        }
        // An offer needs updateAvailable, a latest entry, a versionCode above 1 and an apkUrl
        // named like movi47-tv; forced is passed through unchanged.
        assertEquals(Updater.Available(AppRelease(2, "2.0", apk), false), check(true))
        assertEquals(true, check(true, forced = true)?.forced)
        assertNull(check(false))
        assertNull(check(true, latest = false))
        // versionCode 1 gives no offer even when forced.
        assertNull(check(true, forced = true, code = 1))
        assertNull(check(true, url = ""))
        assertNull(check(true, url = "http://127.0.0.1/files/other.apk"))
        // A body that isn't JSON gives null instead of an exception.
        body = "not json"
        assertNull(runBlocking(Dispatchers.IO) { Updater.check() })
    }
}

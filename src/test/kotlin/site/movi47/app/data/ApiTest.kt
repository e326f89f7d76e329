package site.movi47.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.StubRule
import site.movi47.stub.BackendStub
import site.movi47.stub.ReleaseOffer

/** Every public Movi47Api call against the backend stand-in, checked against what it computes from its data file. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val stub = StubRule()
    private val api get() = Net.api
    private val viewer = SessionUser("Test Viewer", "viewer@example.com", BackendStub.start() + "/img/user-viewer@example.com.png")
    /**
     * Asserts that sign-in succeeded, so a later failure can't be caused by a missing session.
     */
    private fun signIn() = assertTrue(api.signIn("viewer@example.com", "password1"))
    private fun List<CatalogTitle>.ids() = map { it.id }

    @Test fun catalogCategorySearchDetailsAndSeasons() {
        val catalog = api.catalog()
        assertEquals(listOf(1001, 1003, 2001), catalog.hero.ids())
        assertEquals(listOf(1010, 2002, 2007, 1009), catalog.sections.getValue("kids").ids())
        val abyss = catalog.hero.first()
        assertEquals(listOf("Abyss Runner", "87%", "/img/p1001.png"), listOf(abyss.title, abyss.score, abyss.poster.toHttpUrl().encodedPath))
        assertEquals(listOf(28, 878, 53), abyss.genreIds)
        val anime = api.category("japanese", 2)
        // Page 2 of "japanese" holds only 2007, out of 2 pages in all.
        assertEquals(listOf(listOf(2007), 2, 2), listOf(anime.items.ids(), anime.page, anime.totalPages))
        assertEquals(listOf(1002), api.search("ABS").items.ids())
        // Without a season the episodes are season 1's; passing season 2 further down gives
        // "Lighthouse" as its third episode.
        val harbor = api.details(1003, "tv").details!!
        assertEquals(listOf(SeasonRef(1, 4), SeasonRef(2, 4)), harbor.seasons)
        assertEquals(listOf("Low Tide", "Manifest", "Fog Line", "Anchor"), harbor.episodes.map { it.title })
        assertEquals("Ruth Calder", harbor.director?.name)
        // Recommendations must be non-empty and never include the title itself.
        assertTrue(harbor.recommendations.isNotEmpty() && 1003 !in harbor.recommendations.ids())
        assertEquals("Lighthouse", api.details(1003, "tv", 2).details!!.episodes[2].title)
        assertEquals(135, api.details(1001, "movie").details!!.runtime)
    }

    @Test fun streamsCarryHeadersForMediaAndProgressComesBackAsResumeAndFeed() {
        val streams = api.streams("tv", 1003, 2, 3)
        assertEquals(listOf("2", "3", "2"), listOf(streams.season, streams.episode, streams.count.toString()))
        val first = streams.streams.first()
        assertEquals(listOf("en", "hi"), first.subtitles.map { it.lang })
        val media = Request.Builder().url(first.url).build()
        Net.playbackHeaders.set(first)
        Net.mediaClient.newCall(media).execute().use { assertEquals(200, it.code) }
        assertEquals("cdn_edge=alpha", BackendStub.recorded.last { it.path.startsWith("/media/") }.headers["Cookie"])

        signIn()
        // Resume is 0 before anything is recorded.
        assertEquals(0L, api.resumeMs(1003, "tv", 2, 3))
        api.recordProgress(1003, "tv", 2, 3, 90, 2880, "Night Harbor", "p", "b")
        // 90 s recorded out of 2880 comes back as 90_000 ms. The feed's progress of 3 is 90/2880 =
        // 3.125 %, rounded down.
        assertEquals(90_000L, api.resumeMs(1003, "tv", 2, 3))
        val item = api.progressFeed().items.single()
        assertEquals(listOf("1003", 2, 3, 3), listOf(item.tmdbId, item.season, item.episode, item.progress))
    }

    @Test fun watchlistAddThenReadThenRemove() {
        signIn()
        // Added with no type given, the title comes back from the watchlist as a movie.
        api.addToList(CatalogTitle(id = 1004, title = "Paper Lanterns", poster = "p1004"))
        assertEquals(listOf(WatchlistItem("1004", "movie", "Paper Lanterns", "p1004")), api.watchlist())
        api.removeFromList(1004, "movie")
        assertEquals(emptyList<WatchlistItem>(), api.watchlist())
    }

    @Test fun historyListsProgressNewestFirstAndRemoveHistoryDropsATitle() {
        signIn()
        api.recordProgress(1001, "movie", null, null, 4050, 8100, "Abyss Runner", "p", "b")
        // The later record comes first: tv:1003 then movie:1001. Night Harbor's last episode of
        // season 1 is complete, so upNext is true with 1 of 8 episodes done. Hours are (4050 +
        // 2880) / 3600 = 1.925, shown as 1.9.
        api.recordProgress(1003, "tv", 1, 4, 2880, 2880, "Night Harbor", "p", "b")
        val history = api.history()
        assertEquals(listOf("tv:1003", "movie:1001"), history.items.map { it.key })
        val harbor = history.items.first()
        assertEquals(listOf(true, 1, 8, "watching"), listOf(harbor.upNext, harbor.episodesDone, harbor.episodesTotal, harbor.status))
        assertEquals(HistoryStats(watching = 2, completed = 0, hours = 1.9), history.stats)
        api.removeHistory(1003, "tv")
        // Removing the show leaves only the movie.
        assertEquals(listOf(1001), api.history().items.map { it.idInt })
    }

    @Test fun channelShortsAndShortEpisodes() {
        val netflix = api.channel("netflix", "US", "movie", 1)
        assertEquals(listOf(1001, 1002, 1005, 1006), netflix.items.ids())
        assertEquals(4, netflix.totalResults)
        // sort = "latest" reorders the same four titles.
        assertEquals(listOf(1005, 1002, 1001, 1006), api.channel("netflix", "US", "movie", 1, sort = "latest").items.ids())
        val all = api.shorts("", 1)
        // An empty language returns all four shorts, with more pages to come.
        assertEquals(listOf(4, 1), listOf(all.items.size, if (all.hasMore) 1 else 0))
        assertEquals(listOf("billionaires-secret-wife", "midnight-contract", "second-chance-bride"), api.shorts("English", 1).items.map { it.seoKey })
        assertNull(api.shorts("Hindi", 1).items.single { it.seoKey == "raat-rani" }.freeEpisodes)
        val eps = api.shortEpisodes("dil-ki-baat", 9, 12)
        // Starting at episode 9: four items, the first two unlocked and the last two locked, out
        // of 20 in all, with more to come.
        assertEquals(listOf(false, false, true, true), eps.items.map { it.locked })
        assertEquals(listOf(9, 20, 1), listOf(eps.items.first().ep, eps.totalCount, if (eps.hasMore) 1 else 0))
    }

    @Test fun appVersionSocialsAndNotifications() {
        // With no release set, the answer is the default, empty response.
        assertEquals(AppVersionResponse(), api.appVersion(1))
        BackendStub.release = ReleaseOffer(5, "1.5.0", "Faster start", forced = true)
        val offer = api.appVersion(1)
        assertTrue(offer.updateAvailable && offer.forced)
        assertEquals(listOf(5, "1.5.0", "Faster start"), offer.latest!!.let { listOf(it.versionCode, it.versionName, it.whatsNew) })
        // The sha256 must be 64 characters long, the hex length of a SHA-256 digest.
        assertTrue(offer.latest!!.apkUrl.contains("movi47-tv") && offer.latest!!.sha256!!.length == 64)
        // Installed code 5 equals the offer's versionCode, so no update is offered.
        assertFalse(api.appVersion(5).updateAvailable)
        assertEquals(listOf("Telegram", "Instagram", "X"), api.socials().map { it.label })
        assertEquals(
            listOf(AppNotification("n1", "New on Movi47", "Night Harbor season 2 is here.", "/title/tv/1003"),
                AppNotification("n2", "Maintenance", "Streams may pause briefly tonight.")),
            api.appNotifications(),
        )
    }

    @Test fun signInMakesSessionReturnTheUserAndTheCookieSurvivesANewJarUntilSignOut() {
        assertFalse(api.signIn("viewer@example.com", "wrong-password"))
        assertNull(api.session())
        signIn()
        assertEquals(viewer, api.session())
        runBlocking { SessionState.refresh() }
        assertEquals(viewer, SessionState.user)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A new client with a new PersistentCookieJar on the same context still finds the session,
        // so the cookie was stored beyond the first client.
        fun freshApi() = Movi47Api(OkHttpClient.Builder().cookieJar(PersistentCookieJar(app)).build(), Net.json)
        assertEquals(viewer, freshApi().session())
        api.signOut()
        assertNull(api.session())
        assertFalse(PersistentCookieJar(app).loadForRequest(BackendStub.start().toHttpUrl()).any { it.name == BackendStub.SESSION_COOKIE })
    }
}

/*
 * Wraps the backend's HTTP endpoints as blocking Kotlin calls for catalog browsing, playback
 * streams, watch progress, the watchlist and account sign-in. Every GET goes through getJson,
 * which sends the request and decodes the body into the requested response type with the injected
 * Json instance. Writes go through postJson, postForError or inline DELETE requests. Error
 * handling differs by call: some methods let exceptions reach the caller, some return an empty
 * value on failure, and some swallow failures entirely with runCatching.
 */
package site.movi47.app.data

import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to the backend. Responses are parsed with [Json].
 *
 * All calls are synchronous (OkHttp's blocking execute), so callers must run
 * them off the main thread.
 */
class Movi47Api(
    private val client: OkHttpClient,
    private val json: Json,
) {
    /**
     * The type parameter is reified so that decodeFromString can pick the serializer for T at each
     * call site. Non-2xx responses throw IllegalStateException with the status code and path. A
     * body that does not match T makes decoding throw instead.
     */
    private inline fun <reified T> getJson(url: HttpUrl): T {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", Net.uaHeader())
            .build()
        // use closes the response on every path, including the throw and the non-local return from
        // this inline lambda.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} for ${url.encodedPath}")
            }
            return json.decodeFromString(body)
        }
    }

    // ─── Discovery / catalog ──────────────────────────────────────────────

    fun catalog(): CatalogResponse = getJson(Net.url("api/catalog"))

    fun category(slug: String, page: Int): CategoryResponse =
        getJson(Net.url("api/category", mapOf("slug" to slug, "page" to page)))

    fun search(query: String): SearchResponse =
        getJson(Net.url("api/search", mapOf("q" to query)))

    /**
     * This shares the api/catalog path with catalog(); the id, type and season query parameters
     * are what turn it into a details lookup.
     */
    fun details(id: Int, type: String, season: Int? = null): DetailsResponse =
        getJson(
            Net.url(
                "api/catalog",
                mapOf("id" to id, "type" to type, "season" to season)
            )
        )

    fun streams(
        type: String,
        id: Int,
        season: Int? = null,
        episode: Int? = null,
        mode: String = "full",
    ): StreamsResponse = getJson(
        Net.url(
            "api/streams/$type/$id",
            mapOf("season" to season, "episode" to episode, "mode" to mode)
        )
    )

    // ─── Continue watching / history ──────────────────────────────────────

    fun history(): HistoryResponse = getJson(Net.url("api/me/history"))

    /**
     * Fire-and-forget: the status code is never checked, and runCatching discards any network or
     * URL failure, so callers cannot tell whether the entry was removed.
     */
    fun removeHistory(id: Int, type: String) {
        runCatching {
            val url = Net.url("api/me/history", mapOf("id" to id, "type" to type))
            val request = Request.Builder().url(url).header("User-Agent", Net.uaHeader()).delete().build()
            // The empty use block only closes the response.
            client.newCall(request).execute().use { }
        }
    }

    // ─── Browse ───────────────────────────────────────────────────────────

    fun channel(
        slug: String,
        region: String,
        type: String,
        page: Int,
        sort: String = "popular",
    ): ChannelPage = getJson(
        Net.url(
            "api/design2/catalog",
            mapOf(
                "channel" to slug,
                "region" to region,
                "type" to type,
                "genre" to "all",
                "sort" to sort,
                "page" to page,
            )
        )
    )

    /**
     * A failure here propagates to the caller, unlike socials() and watchlist().
     */
    fun shorts(lang: String, page: Int): ShortFeed =
        getJson(Net.url("api/shorts/browse", mapOf("lang" to lang, "page" to page)))

    fun shortEpisodes(seoKey: String, start: Int, end: Int): ShortEpisodePage =
        getJson(Net.url("api/shorts/episodes", mapOf("key" to seoKey, "start" to start, "end" to end)))

    // ─── Home-screen batch ────────────────────────────────────────────────

    fun appVersion(versionCode: Int): AppVersionResponse =
        getJson(Net.url("api/app/version", mapOf("versionCode" to versionCode, "platform" to "tv")))

    /**
     * Any failure, including HTTP errors and decode errors, becomes an empty list, so a failed
     * request and an empty response look the same to the caller.
     */
    fun socials(): List<SocialLink> = try {
        getJson<SocialsResponse>(Net.url("api/app/socials")).items
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * No catch here, so a network or HTTP failure throws to the caller.
     */
    fun appNotifications(): List<AppNotification> =
        getJson<AppNotificationsResponse>(Net.url("api/app/notifications")).items

    // ─── Progress / resume ────────────────────────────────────────────────

    fun progressFeed(): ProgressResponse = try {
        getJson<ProgressResponse>(Net.url("api/me/progress"))
    } catch (_: Exception) {
        // A default-constructed response stands in for any failure.
        ProgressResponse()
    }

    /**
     * Returns a resume position in milliseconds. For example, a stored positionSec of 95 becomes
     * 95000. A missing progress record and any failure both yield 0, meaning playback starts from
     * the beginning.
     */
    fun resumeMs(id: Int, type: String, season: Int?, episode: Int?): Long {
        return try {
            val url = Net.url(
                "api/me/progress",
                mapOf("id" to id, "type" to type, "season" to season, "episode" to episode)
            )
            val body = getJson<ResumeResponse>(url)
            (body.progress?.positionSec ?: 0) * 1000L
        } catch (_: Exception) {
            0L
        }
    }

    fun recordProgress(
        id: Int,
        type: String,
        season: Int?,
        episode: Int?,
        positionSec: Long,
        durationSec: Long,
        title: String,
        poster: String,
        backdrop: String,
    ) {
        // season and episode are only added when non-null, so movie entries carry no such keys at
        // all instead of JSON nulls.
        val payload = JSONObject().apply {
            put("tmdbId", id)
            put("mediaType", type)
            if (season != null) put("season", season)
            if (episode != null) put("episode", episode)
            put("positionSec", positionSec)
            put("durationSec", durationSec)
            put("title", title)
            put("poster", poster)
            put("backdrop", backdrop)
        }
        // Like removeHistory, the outcome is ignored; postJson's I/O exceptions are swallowed
        // here.
        runCatching { postJson(Net.url("api/me/progress"), payload) }
    }

    // ─── Watchlist ────────────────────────────────────────────────────────

    fun watchlist(): List<WatchlistItem> = try {
        // Failures become an empty list, just as in socials().
        getJson<WatchlistResponse>(Net.url("api/me/watchlist")).items
    } catch (_: Exception) {
        emptyList()
    }

    fun addToList(t: CatalogTitle) {
        // Building the payload also runs inside runCatching, so an exception from JSONObject.put
        // is discarded too.
        runCatching {
            val payload = JSONObject().apply {
                put("tmdbId", t.id)
                put("mediaType", t.mediaType)
                put("title", t.title)
                put("poster", t.poster)
            }
            postJson(Net.url("api/me/watchlist"), payload)
        }
    }

    fun removeFromList(id: Int, type: String) {
        runCatching {
            val url = Net.url("api/me/watchlist", mapOf("id" to id, "type" to type))
            val request = Request.Builder().url(url).header("User-Agent", Net.uaHeader()).delete().build()
            client.newCall(request).execute().use { }
        }
    }

    // ─── Auth ─────────────────────────────────────────────────────────────

    fun session(): SessionUser? = try {
        getJson<SessionResponse>(Net.url("api/auth/session")).user
    } catch (_: Exception) {
        null
    }

    /**
     * Two-step credentials login: GET api/auth/csrf for a token, then
     * POST it plus email/password (form-encoded) to api/auth/callback/credentials.
     * Success is verified afterwards with [session].
     */
    fun signIn(email: String, password: String): Boolean {
        return try {
            // A fresh CSRF token is fetched on every attempt and must be sent back in the form
            // that follows.
            val csrf: CsrfResponse = getJson(Net.url("api/auth/csrf"))
            val form = FormBody.Builder()
                .add("csrfToken", csrf.csrfToken)
                .add("email", email)
                .add("password", password)
                .add("callbackUrl", "https://videoportal.example")
                .add("json", "true")
                .build()
            val request = Request.Builder()
                .url(Net.url("api/auth/callback/credentials"))
                .header("User-Agent", Net.uaHeader())
                .post(form)
                .build()
            // The credentials POST's status is ignored. Success is decided only by the separate
            // session() request that follows, which returns true only if that call yields a user.
            client.newCall(request).execute().use { }
            session() != null
        } catch (_: Exception) {
            false
        }
    }

    /** OTP sign-up step 1 — requests a code. Returns null on success, the server's error message otherwise. */
    fun signUpRequest(email: String, password: String, name: String?): String? {
        val payload = JSONObject().apply {
            put("email", email)
            put("password", password)
            // A null or blank name is left out of the payload rather than sent empty.
            if (!name.isNullOrBlank()) put("name", name)
        }
        // The result is null when the server accepts the request, or otherwise the message to
        // show. I/O failures from postForError are not caught and reach the caller.
        return postForError(Net.url("api/auth/otp/request"), payload)
    }

    /** OTP sign-up step 2 — verifies the code. */
    fun signUpVerify(email: String, code: String): String? {
        val payload = JSONObject().apply {
            put("email", email)
            put("code", code)
        }
        return postForError(Net.url("api/auth/otp/verify"), payload)
    }

    /**
     * The password-reset pair follows the same contract as sign-up: null on success, or an error
     * message.
     */
    fun resetRequest(email: String): String? {
        val payload = JSONObject().apply { put("email", email) }
        return postForError(Net.url("api/auth/reset/request"), payload)
    }

    fun resetVerify(email: String, code: String, password: String): String? {
        val payload = JSONObject().apply {
            put("email", email)
            put("code", code)
            put("password", password)
        }
        return postForError(Net.url("api/auth/reset/verify"), payload)
    }

    /**
     * Every step is wrapped in runCatching, so a failed CSRF fetch or POST is silent and the
     * caller gets no signal.
     */
    fun signOut() {
        runCatching {
            val csrf: CsrfResponse = getJson(Net.url("api/auth/csrf"))
            val form = FormBody.Builder()
                .add("csrfToken", csrf.csrfToken)
                .add("callbackUrl", "https://videoportal.example")
                .add("json", "true")
                .build()
            val request = Request.Builder()
                .url(Net.url("api/auth/signout"))
                .header("User-Agent", Net.uaHeader())
                .post(form)
                .build()
            client.newCall(request).execute().use { }
        }
    }

    // ─── internals ────────────────────────────────────────────────────────

    private fun postJson(url: HttpUrl, body: JSONObject) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", Net.uaHeader())
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Network I/O exceptions escape this method. The response status is not examined, so a
        // rejected write still returns normally.
        client.newCall(request).execute().use { }
    }

    /** Returns null when the server accepted [body], otherwise its `{"error":"..."}` message (or a generic fallback). */
    private fun postForError(url: HttpUrl, body: JSONObject): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", Net.uaHeader())
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Only network failures thrown by execute leave this method as exceptions. Every HTTP
        // response maps to null or a string.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (response.isSuccessful) return null
            return try {
                // This expects a body shaped like {"error": "..."}. Any other body, including an
                // empty one, falls back to a message built from the status code, for example
                // "Request failed (500)".
                json.decodeFromString<ErrorResponse>(responseBody).error
            } catch (_: Exception) {
                "Request failed (${response.code})"
            }
        }
    }
}

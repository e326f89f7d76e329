// Stand-in for the Movi47 backend, which can't be had here: a small HTTP server on 127.0.0.1 that does the backend's work over /backend-data.json (catalog, search, streams with media it serves, per-user state, sign-in, updates, analytics).
package site.movi47.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Runs an HTTP server on a free loopback port that answers the app's API from the bundled
 * /backend-data.json, keeping users, sessions, codes, progress and watchlists in memory. Each
 * request is recorded first; image, media, subtitle, HLS and download paths are then answered
 * without the lock, and every other path goes through api under one lock. Until start runs, base
 * is empty, so every image, media and download URL is built without a host. reset clears the
 * recorded requests and per-user state and reloads the seeded users. Streams hand out a token
 * header that media checks, and sign-in sets the session cookie that the me/ routes resolve to a
 * user.
 */
data class Recorded(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

/** The app version the server offers; [corruptSha] makes the reported sha256 differ from the file's. */
data class ReleaseOffer(
    val versionCode: Int,
    val versionName: String,
    val notes: String = "",
    val forced: Boolean = false,
    val corruptSha: Boolean = false,
)

object BackendStub {
    /** Session cookie set by sign-in (credentials or a verified sign-up code). */
    const val SESSION_COOKIE = "next-auth.session-token"
    const val CSRF_COOKIE = "next-auth.csrf-token"
    /** Media of title streams answers 403 unless this header carries the token the stream gave. */
    const val TOKEN_HEADER = "X-Stream-Token"
    const val PAGE = 6
    const val SHORTS_PAGE = 4
    /** Length of a title stream's WAV; shorts episodes last [SHORT_SECONDS]. */
    const val MEDIA_SECONDS = 120
    const val SHORT_SECONDS = 5

    private val data: JsonObject = Json.parseToJsonElement(
        javaClass.getResourceAsStream("/backend-data.json")!!.reader().use { it.readText() }
    ).jsonObject
    private val titles: Map<Int, JsonObject> =
        data.arr("titles").map { it.jsonObject }.associateBy { it.int("id") }
    private val genreIds = data.getValue("genreIds").jsonObject
    private val shorts = data.arr("shorts").map { it.jsonObject }

    private class User(val email: String, var password: String, val name: String)
    private class Prog(
        val id: Int, val type: String, val season: Int?, val episode: Int?,
        var pos: Long, var dur: Long, var title: String, var poster: String, var backdrop: String, var at: Long, var time: String = "",
    ) {
        val done get() = dur > 0 && pos >= dur * 95 / 100
    }
    private class Saved(val id: Int, val type: String, val title: String?, val poster: String?)

    private val lock = Any()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val csrfTokens = HashSet<String>()
    private val codes = HashMap<String, String>()
    private val pending = HashMap<String, User>()
    private val progress = HashMap<String, MutableList<Prog>>()
    private val watchlist = HashMap<String, MutableList<Saved>>()
    private var clock = 0L

    private val _recorded = CopyOnWriteArrayList<Recorded>()
    val recorded: List<Recorded> get() = _recorded
    private val _tracked = CopyOnWriteArrayList<String>()
    val tracked: List<String> get() = _tracked
    @Volatile var release: ReleaseOffer? = null
    @Volatile var hlsFirst = false
    /** The last code that [sendCode] e-mailed, to anyone. */
    @Volatile var lastSentCode: String? = null

    private var server: HttpServer? = null
    private var base = ""
    private val random = SecureRandom()
    private val wavs = ConcurrentHashMap<Int, ByteArray>()

    init { reset() }

    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            s.createContext("/") { handle(it) }
            s.start()
            base = "http://127.0.0.1:${s.address.port}"
            server = s
        }
        return base
    }

    fun reset() = synchronized(lock) {
        users.clear(); sessions.clear(); csrfTokens.clear(); codes.clear(); pending.clear()
        progress.clear(); watchlist.clear(); _recorded.clear(); _tracked.clear()
        data.arr("users").map { it.jsonObject }.forEach { users[it.str("email")] = User(it.str("email"), it.str("password"), it.str("name")) }
        // -Dmovi47.release=N (the start) offers versionCode N.
        release = System.getProperty("movi47.release")?.toIntOrNull()?.let { ReleaseOffer(it, "$it.0.0") }
        hlsFirst = false
    }

    // HTTP plumbing

    private class Call(val ex: HttpExchange, val body: String) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val q = params(ex.requestURI.rawQuery)
        val form by lazy { params(body) }
        val payload by lazy { runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }

        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun setCookie(name: String, value: String, maxAge: Int) =
            ex.responseHeaders.add("Set-Cookie", "$name=$value; Path=/; Max-Age=$maxAge; HttpOnly; SameSite=Lax")
        fun send(code: Int, bytes: ByteArray, type: String) {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }
        fun json(v: JsonElement, code: Int = 200) = send(code, v.toString().toByteArray(), "application/json")
        fun ok() = json(obj("ok" to true))
        fun error(code: Int, msg: String) = json(obj("error" to msg), code)
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            dec(kv[0]) to dec(kv.getOrElse(1) { "" })
        }

    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
            _recorded += Recorded(ex.requestMethod, ex.requestURI.rawPath, ex.requestURI.rawQuery, headers, body)
            val c = Call(ex, body)
            val p = c.path
            when {
                p.startsWith("/img/") -> c.send(200, png(p.removePrefix("/img/").removeSuffix(".png")), "image/png")
                p.startsWith("/media/") -> media(c, p.removePrefix("/media/").removeSuffix(".wav"))
                p.startsWith("/subs/") -> c.send(200, vtt(p.removePrefix("/subs/").removeSuffix(".vtt")), "text/vtt")
                p.startsWith("/hls/") -> hls(c)
                p.startsWith("/download/") -> download(c)
                else -> synchronized(lock) { api(c) }
            }
        } catch (_: IOException) {
            // The client went away mid-response (e.g. the player stopped reading).
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun api(c: Call) {
        val p = c.path.removePrefix("/api/")
        if (p.startsWith("streams/")) return streams(c, p.split('/'))
        val route = "${c.method} $p"
        when (route) {
            "GET catalog" -> if (c.q["id"] != null) details(c) else c.json(obj(
                "hero" to data.arr("hero").map { card(title(it)) },
                "sections" to data.getValue("sections").jsonObject.mapValues { (_, ids) -> ids.jsonArray.map { card(title(it)) } },
            ))
            "GET category" -> category(c)
            "GET search" -> {
                val q = c.q["q"].orEmpty().trim()
                val hits = if (q.isEmpty()) emptyList() else titles.values.filter { it.str("title").contains(q, ignoreCase = true) }
                c.json(obj("items" to hits.map { card(it) }, "query" to q, "source" to "stub"))
            }
            "GET design2/catalog" -> channel(c)
            "GET shorts/browse" -> shortsBrowse(c)
            "GET shorts/episodes" -> shortEpisodes(c)
            "GET app/version" -> version(c)
            "GET app/socials" -> c.json(obj("items" to data["socials"]))
            "GET app/notifications" -> c.json(obj("items" to data["notifications"]))
            "POST app/track" -> {
                val events = (c.payload["events"] as? JsonArray) ?: return c.error(400, "A batch needs an events array.")
                _tracked += c.body
                println("[stub] track: " + events.joinToString(", ") { (it as? JsonObject)?.str("type").orEmpty() })
                c.json(obj("ok" to true, "accepted" to events.size))
            }
            "GET auth/session" -> {
                val u = user(c) ?: return c.json(JsonObject(emptyMap()))
                c.json(obj("user" to obj("name" to u.name, "email" to u.email, "image" to "$base/img/user-${u.email}.png"),
                    "expires" to Instant.now().plusSeconds(30L * 86400).toString()))
            }
            "GET auth/csrf" -> {
                val t = hex(16)
                csrfTokens += t
                c.setCookie(CSRF_COOKIE, t, 86400)
                c.json(obj("csrfToken" to t))
            }
            "POST auth/callback/credentials" -> {
                val f = c.form
                val u = users[f["email"].orEmpty().trim().lowercase()]
                when {
                    f["csrfToken"] !in csrfTokens -> c.json(obj("url" to "$base/api/auth/signin?csrf=true"), 403)
                    u == null || u.password != f["password"] ->
                        c.json(obj("url" to "$base/api/auth/error?error=CredentialsSignin&provider=credentials"), 401)
                    else -> { signIn(c, u); c.json(obj("url" to (f["callbackUrl"] ?: base))) }
                }
            }
            "POST auth/signout" -> {
                if (c.form["csrfToken"] !in csrfTokens) return c.error(403, "Bad CSRF token.")
                c.cookies[SESSION_COOKIE]?.let { sessions.remove(it) }
                c.setCookie(SESSION_COOKIE, "", 0)
                c.json(obj("url" to (c.form["callbackUrl"] ?: base)))
            }
            "POST auth/otp/request" -> {
                val email = c.payload.str("email").trim().lowercase()
                val password = c.payload.str("password")
                when {
                    !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> c.error(400, "Enter a valid email.")
                    password.length < 8 -> c.error(400, "Password must be at least 8 characters.")
                    email in users -> c.error(409, "An account with this email already exists.")
                    else -> {
                        pending[email] = User(email, password, c.payload.str("name").ifBlank { email.substringBefore('@') })
                        sendCode(email); c.ok()
                    }
                }
            }
            "POST auth/otp/verify" -> {
                val email = c.payload.str("email").trim().lowercase()
                val u = pending[email]
                if (u == null || codes[email] != c.payload.str("code").trim()) return c.error(400, "Invalid or expired code.")
                pending.remove(email); codes.remove(email)
                users[email] = u
                signIn(c, u); c.ok()
            }
            "POST auth/reset/request" -> {
                val email = c.payload.str("email").trim().lowercase()
                if (!email.contains('@')) return c.error(400, "Enter a valid email.")
                // Unknown addresses get the same answer, so the form can't be used to probe for accounts.
                if (email in users) sendCode(email)
                c.ok()
            }
            "POST auth/reset/verify" -> {
                val email = c.payload.str("email").trim().lowercase()
                val u = users[email]
                val password = c.payload.str("password")
                when {
                    u == null || pending.containsKey(email) || codes[email] != c.payload.str("code").trim() -> c.error(400, "Invalid or expired code.")
                    password.length < 8 -> c.error(400, "Password must be at least 8 characters.")
                    else -> { u.password = password; codes.remove(email); c.ok() }
                }
            }
            "GET me/progress", "POST me/progress", "GET me/watchlist", "POST me/watchlist", "DELETE me/watchlist",
            "GET me/history", "DELETE me/history" -> {
                val u = user(c) ?: return c.error(401, "Sign in first.")
                when (route) {
                    "POST me/progress" -> saveProgress(c, u)
                    "GET me/progress" -> if (c.q["id"] != null) resume(c, u) else c.json(obj("items" to feed(u)))
                    "GET me/history" -> history(c, u)
                    "DELETE me/history" -> {
                        val id = c.q["id"]?.toIntOrNull() ?: return c.error(400, "id is required.")
                        progress[u.email]?.removeAll { it.id == id && it.type == c.q["type"] }
                        c.ok()
                    }
                    "GET me/watchlist" -> c.json(obj("items" to watchlist[u.email].orEmpty().map {
                        obj("tmdbId" to it.id.toString(), "mediaType" to it.type, "title" to it.title, "poster" to it.poster)
                    }))
                    "POST me/watchlist" -> {
                        val id = c.payload.int("tmdbId").takeIf { it > 0 } ?: return c.error(400, "tmdbId is required.")
                        val type = c.payload.str("mediaType").ifBlank { "movie" }
                        val list = watchlist.getOrPut(u.email) { mutableListOf() }
                        list.removeAll { it.id == id && it.type == type }
                        list.add(0, Saved(id, type, c.payload.strOrNull("title"), c.payload.strOrNull("poster")))
                        c.ok()
                    }
                    "DELETE me/watchlist" -> {
                        val id = c.q["id"]?.toIntOrNull() ?: return c.error(400, "id is required.")
                        watchlist[u.email]?.removeAll { it.id == id && it.type == c.q["type"] }
                        c.ok()
                    }
                }
            }
            else -> c.error(404, "No route for $route")
        }
    }

    private fun user(c: Call): User? = c.cookies[SESSION_COOKIE]?.let { sessions[it] }?.let { users[it] }

    private fun signIn(c: Call, u: User) {
        val token = hex(24)
        sessions[token] = u.email
        c.setCookie(SESSION_COOKIE, token, 30 * 86400)
    }

    private fun sendCode(email: String) {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[email] = code
        lastSentCode = code
        println("[stub] code for $email: $code")
    }

    // Catalog

    private fun title(id: JsonElement) = titles.getValue((id as JsonPrimitive).content.toInt())

    private fun img(name: String) = "$base/img/$name.png"

    private fun card(t: JsonObject): JsonObject {
        val id = t.int("id")
        return obj(
            "id" to id, "mediaType" to t.str("type"), "title" to t.str("title"), "year" to t.str("year"),
            "overview" to t.str("overview"), "backdrop" to img("b$id"), "poster" to img("p$id"),
            "rating" to t.double("rating"), "score" to "${(t.double("rating") * 10).roundToInt()}%",
            "genreIds" to t.strings("genres").mapNotNull { genreIds[it] },
        )
    }

    private fun seasons(t: JsonObject): List<JsonArray> = (t["seasons"] as? JsonArray).orEmpty().map { it.jsonArray }

    private fun details(c: Call) {
        val t = titles[c.q["id"]?.toIntOrNull()]?.takeIf { it.str("type") == c.q["type"] }
            ?: return c.error(404, "Title not found.")
        val id = t.int("id")
        val seasons = seasons(t)
        val sn = c.q["season"]?.toIntOrNull() ?: 1
        val episodes = if (seasons.isEmpty()) emptyList() else seasons.getOrNull(sn - 1)?.mapIndexed { i, e ->
            val n = i + 1
            obj("id" to id * 100 + sn * 10 + n, "number" to n, "title" to e.jsonObject.str("name"),
                "overview" to e.jsonObject.str("overview"), "still" to img("e${id}s${sn}e$n"), "duration" to t.int("runtime"))
        } ?: return c.error(404, "Season $sn not found.")
        val genres = t.strings("genres").toSet()
        val recs = titles.values.filter { it !== t }
            .map { it to it.strings("genres").count(genres::contains) }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<JsonObject, Int>> { it.second }.thenByDescending { it.first.double("rating") })
            .take(6).map { card(it.first) }
        fun person(name: String, role: String) = obj("id" to (name.hashCode() and 0xffff), "name" to name, "role" to role,
            "photo" to img("person-" + name.lowercase().replace(' ', '-')))
        c.json(obj("details" to JsonObject(card(t) + obj(
            "runtime" to t.int("runtime"), "tagline" to t.str("tagline"), "genres" to t.strings("genres"),
            "languages" to listOf(t.str("lang")), "director" to person(t.str("director"), "Director"),
            "cast" to t.strings("cast").map { person(it, "Actor") }, "trailerKey" to "",
            "recommendations" to recs,
            "seasons" to seasons.mapIndexed { i, s -> obj("number" to i + 1, "episodeCount" to s.size) },
            "episodes" to episodes,
        ))))
    }

    private fun <T> page(all: List<T>, page: Int, size: Int) = all.drop((page - 1) * size).take(size)
    private fun pages(n: Int, size: Int) = (n + size - 1) / size

    private fun category(c: Call) {
        val ids = (data.getValue("categories").jsonObject[c.q["slug"]] as? JsonArray).orEmpty()
        val n = c.q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        c.json(obj("items" to page(ids, n, PAGE).map { card(title(it)) }, "page" to n,
            "totalPages" to pages(ids.size, PAGE), "source" to "stub"))
    }

    private fun channel(c: Call) {
        val n = c.q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val ids = data.getValue("channels").jsonObject[c.q["channel"]] as? JsonArray
            ?: return c.json(obj("items" to emptyList<Any>(), "page" to n, "totalPages" to 0, "totalResults" to 0, "unavailable" to true))
        val type = c.q["type"] ?: "movie"
        var list = ids.map { title(it) }.filter {
            val anime = (it["anime"] as? JsonPrimitive)?.content == "true"
            if (type == "anime") anime else !anime && it.str("type") == type
        }
        list = when (c.q["sort"]) {
            "rating", "top" -> list.sortedByDescending { it.double("rating") }
            "latest", "new" -> list.sortedByDescending { it.str("year") }
            else -> list
        }
        c.json(obj("items" to page(list, n, PAGE).map { card(it) }, "page" to n,
            "totalPages" to pages(list.size, PAGE), "totalResults" to list.size, "unavailable" to false))
    }

    // Streams and media

    private fun token(name: String) = sha256("movi47-stub:$name".toByteArray()).take(16)

    private fun streams(c: Call, parts: List<String>) {
        val started = System.nanoTime()
        val type = parts.getOrNull(1)
        val t = titles[parts.getOrNull(2)?.toIntOrNull()]?.takeIf { it.str("type") == type }
            ?: return c.error(404, "Title not found.")
        val id = t.int("id")
        val tv = type == "tv"
        val s = if (tv) c.q["season"]?.toIntOrNull() ?: 1 else null
        val e = if (tv) c.q["episode"]?.toIntOrNull() ?: 1 else null
        if (tv && (e!! < 1 || e > (seasons(t).getOrNull(s!! - 1)?.size ?: 0))) return c.error(404, "Episode not found.")
        val key = if (tv) "tv-$id-s${s}e$e" else "movie-$id"
        val label = t.str("title") + if (tv) " S$s E$e" else ""
        fun stream(name: String, provider: String, file: String, kind: String, url: String, subs: List<String>) = obj(
            "name" to name, "title" to label, "url" to url, "quality" to "720p", "provider" to provider, "type" to kind,
            "headers" to mapOf("Referer" to "$base/watch/$type/$id", TOKEN_HEADER to token(file)),
            "subtitles" to subs.map { lang ->
                obj("url" to "$base/subs/$key-$lang.vtt", "lang" to lang, "label" to if (lang == "en") "English" else "Hindi")
            },
            "cookies" to "cdn_edge=$provider", "cookieHost" to "127.0.0.1", "language" to "English",
        )
        val list = listOfNotNull(
            stream("Server HLS", "hlsbox", key, "hls", "$base/hls/$key/index.m3u8", listOf("en")).takeIf { hlsFirst },
            stream("Server 1", "alpha", "$key-a", "file", "$base/media/$key-a.wav", listOf("en", "hi")),
            stream("Server 2", "bravo", "$key-b", "file", "$base/media/$key-b.wav", listOf("en")),
        )
        val ms = (System.nanoTime() - started) / 1_000_000
        c.json(obj(
            "tmdbId" to id.toString(), "type" to type, "season" to s?.toString(), "episode" to e?.toString(),
            "count" to list.size, "totalMs" to ms, "verified" to true,
            "timings" to list.map { obj("provider" to it.str("provider"), "durationMs" to ms, "count" to 1, "ok" to true) },
            "streams" to list,
        ))
    }

    /** Serves a generated WAV; honours Range. Title media needs the stream's token header, shorts don't. */
    private fun media(c: Call, name: String) {
        if (!name.startsWith("short-") && c.header(TOKEN_HEADER) != token(name)) return c.error(403, "Missing or wrong stream token.")
        val bytes = wavs.getOrPut(if (name.startsWith("short-")) SHORT_SECONDS else MEDIA_SECONDS) {
            wav(if (name.startsWith("short-")) SHORT_SECONDS else MEDIA_SECONDS)
        }
        c.ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(c.header("Range").orEmpty())
        if (range == null) return c.send(200, bytes, "audio/wav")
        val (a, b) = range.destructured
        val from = a.toLongOrNull() ?: (bytes.size - (b.toLongOrNull() ?: 0))
        val to = if (a.isEmpty()) bytes.size - 1L else (b.toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
        if (from !in 0..to) {
            c.ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return c.send(416, ByteArray(0), "audio/wav")
        }
        c.ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        c.send(206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), "audio/wav")
    }

    /** An HLS playlist (its segment isn't served: media3's HLS module isn't here either). */
    private fun hls(c: Call) = c.send(200, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        "#EXTINF:6.0,\nseg0.ts\n#EXT-X-ENDLIST\n").toByteArray(), "application/vnd.apple.mpegurl")

    private fun vtt(name: String): ByteArray {
        val lang = name.substringAfterLast('-')
        val lines = (0 until 20).joinToString("") { i ->
            "%02d:%02d.000 --> %02d:%02d.500\n[%s] line %d\n\n".format(i * 3 / 60, i * 3 % 60, (i * 3 + 2) / 60, (i * 3 + 2) % 60, lang, i + 1)
        }
        return "WEBVTT\n\n$lines".toByteArray()
    }

    /** 16-bit mono PCM WAV, a 440 Hz sine at 8 kHz. */
    private fun wav(seconds: Int, rate: Int = 8000): ByteArray {
        val n = seconds * rate
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        return b.array()
    }

    /** An 8x12 one-colour PNG whose colour comes from the name. */
    private fun png(name: String): ByteArray {
        val rgb = name.hashCode()
        val w = 8
        val h = 12
        val raw = ByteArrayOutputStream()
        repeat(h) {
            raw.write(0)
            repeat(w) { raw.write(0x30 + (rgb shr 16 and 0x7f)); raw.write(0x30 + (rgb shr 8 and 0x7f)); raw.write(0x30 + (rgb and 0x7f)) }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArrayOutputStream().apply { val buf = ByteArray(512); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, d: ByteArray) {
            val td = type.toByteArray() + d
            out.write(ByteBuffer.allocate(4).putInt(d.size).array())
            out.write(td)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // Shorts

    private fun shortsBrowse(c: Call) {
        val lang = c.q["lang"].orEmpty()
        val n = c.q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = shorts.filter { lang.isEmpty() || it.str("language").equals(lang, ignoreCase = true) }
        c.json(obj("items" to page(all, n, SHORTS_PAGE).map { JsonObject(it + obj("cover" to img("short-" + it.str("seoKey")))) },
            "hasMore" to (n * SHORTS_PAGE < all.size)))
    }

    private fun shortEpisodes(c: Call) {
        val d = shorts.firstOrNull { it.str("seoKey") == c.q["key"] } ?: return c.error(404, "Drama not found.")
        val total = d.int("totalEpisode")
        val free = (d["freeEpisodes"] as? JsonPrimitive)?.content?.toIntOrNull() ?: total
        val start = c.q["start"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val end = (c.q["end"]?.toIntOrNull() ?: total).coerceAtMost(total)
        val key = d.str("seoKey")
        c.json(obj("items" to (start..end).map { ep ->
            val locked = ep > free
            obj("miniId" to "${d.str("subjectId")}-$ep", "ep" to ep, "url" to if (locked) "" else "$base/media/short-$key-$ep.wav",
                "duration" to SHORT_SECONDS, "width" to 720, "height" to 1280, "cover" to img("short-$key-$ep"), "locked" to locked)
        }, "hasMore" to (end < total), "totalCount" to total))
    }

    // App version and download

    private fun apk(versionName: String): ByteArray =
        "PK\u0003\u0004".toByteArray() + Random(versionName.hashCode()).nextBytes(48 * 1024)

    private fun version(c: Call) {
        val asked = c.q["versionCode"]?.toIntOrNull() ?: 0
        val r = release ?: return c.json(obj("updateAvailable" to false, "forced" to false))
        val bytes = apk(r.versionName)
        val newer = r.versionCode > asked
        c.json(obj("updateAvailable" to newer, "forced" to (newer && r.forced), "latest" to obj(
            "versionCode" to r.versionCode, "versionName" to r.versionName,
            "apkUrl" to "$base/download/movi47-${c.q["platform"] ?: "tv"}-${r.versionName}.apk",
            "whatsNew" to r.notes, "sizeBytes" to bytes.size,
            "sha256" to sha256(if (r.corruptSha) bytes + 0.toByte() else bytes),
        )))
    }

    private fun download(c: Call) {
        val r = release
        if (r == null || !c.path.endsWith("-${r.versionName}.apk")) return c.error(404, "No such file.")
        c.send(200, apk(r.versionName), "application/vnd.android.package-archive")
    }

    // Progress and history

    private fun saveProgress(c: Call, u: User) {
        val b = c.payload
        val id = b.int("tmdbId").takeIf { it > 0 } ?: return c.error(400, "tmdbId is required.")
        val type = b.str("mediaType").ifBlank { "movie" }
        val s = b.intOrNull("season")
        val e = b.intOrNull("episode")
        val list = progress.getOrPut(u.email) { mutableListOf() }
        val p = list.firstOrNull { it.id == id && it.type == type && it.season == s && it.episode == e }
            ?: Prog(id, type, s, e, 0, 0, "", "", "", 0).also { list += it }
        p.pos = b.long("positionSec"); p.dur = b.long("durationSec")
        p.title = b.str("title"); p.poster = b.str("poster"); p.backdrop = b.str("backdrop"); p.at = ++clock; p.time = Instant.now().toString()
        c.ok()
    }

    /** Latest record of each title, newest first. */
    private fun latest(u: User) = progress[u.email].orEmpty().groupBy { it.id to it.type }.values
        .map { g -> g.maxBy { it.at } }.sortedByDescending { it.at }

    private fun feed(u: User) = latest(u).filter { !it.done }.map { p ->
        obj("tmdbId" to p.id.toString(), "mediaType" to p.type, "season" to p.season, "episode" to p.episode,
            "positionSec" to p.pos, "durationSec" to p.dur, "progress" to pct(p), "remainingSec" to (p.dur - p.pos).coerceAtLeast(0),
            "title" to p.title, "poster" to p.poster, "backdrop" to p.backdrop)
    }

    private fun pct(p: Prog) = if (p.dur > 0) (p.pos * 100 / p.dur).toInt().coerceIn(0, 100) else 0

    private fun resume(c: Call, u: User) {
        val id = c.q["id"]?.toIntOrNull()
        val s = c.q["season"]?.toIntOrNull()
        val e = c.q["episode"]?.toIntOrNull()
        val p = progress[u.email].orEmpty().filter { it.id == id && it.type == c.q["type"] }
            .filter { (s == null || it.season == s) && (e == null || it.episode == e) }.maxByOrNull { it.at }
            ?: return c.json(JsonObject(emptyMap()))
        c.json(obj("progress" to obj("positionSec" to p.pos, "durationSec" to p.dur, "completed" to p.done)))
    }

    private fun history(c: Call, u: User) {
        val all = progress[u.email].orEmpty()
        val items = latest(u).map { p ->
            val seasons = titles[p.id]?.let { seasons(it) }.orEmpty()
            val total = if (p.type == "tv") seasons.sumOf { it.size } else 1
            val done = all.count { it.id == p.id && it.type == p.type && it.done }
            val hasNext = p.season != null && p.episode != null &&
                (p.episode < (seasons.getOrNull(p.season - 1)?.size ?: 0) || p.season < seasons.size)
            obj("key" to "${p.type}:${p.id}", "tmdbId" to p.id.toString(), "mediaType" to p.type, "title" to p.title,
                "poster" to p.poster, "backdrop" to p.backdrop, "status" to if (done >= total) "completed" else "watching",
                "progress" to pct(p), "remainingSec" to (p.dur - p.pos).coerceAtLeast(0), "season" to p.season, "episode" to p.episode,
                "upNext" to (p.done && hasNext), "episodesDone" to done, "episodesTotal" to total,
                "updatedAt" to p.time)
        }
        val completed = items.count { it.str("status") == "completed" }
        c.json(obj("items" to items, "stats" to obj("watching" to items.size - completed, "completed" to completed,
            "hours" to (all.sumOf { it.pos } / 360.0).roundToInt() / 10.0)))
    }

    // JSON helpers

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
        is Iterable<*> -> JsonArray(v.map { j(it) })
        else -> JsonPrimitive(v.toString())
    }

    /** A JSON object of the non-null pairs. */
    private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })

    private fun JsonObject.arr(k: String) = getValue(k).jsonArray
    private fun JsonObject.strOrNull(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.str(k: String) = strOrNull(k).orEmpty()
    private fun JsonObject.intOrNull(k: String) = strOrNull(k)?.toDoubleOrNull()?.toInt()
    private fun JsonObject.int(k: String) = intOrNull(k) ?: 0
    private fun JsonObject.long(k: String) = strOrNull(k)?.toDoubleOrNull()?.toLong() ?: 0L
    private fun JsonObject.double(k: String) = strOrNull(k)?.toDoubleOrNull() ?: 0.0
    private fun JsonObject.strings(k: String) = (this[k] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}

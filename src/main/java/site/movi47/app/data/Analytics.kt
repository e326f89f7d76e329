/*
 * Collects app events as JSON objects in an in-memory queue and uploads them in batches, with a
 * description of the device, from one background daemon thread. init must run first: it loads or
 * creates a persisted device id, records the screen size, starts a flush every 20 seconds and sets
 * enabled, and until then every tracking call returns at once. Each public event method goes
 * through track, which appends to a bounded queue and asks for an early flush once eight events
 * are waiting. flushNow drains the whole queue under its lock and posts it to api/app/track
 * through Net. A separate uncaught-exception handler saves a crash signature, which the next init
 * reports as a play_error event.
 */
package site.movi47.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import site.movi47.app.BuildConfig

/**
 * App analytics sender. Batches events and POSTs them to the backend's
 * /api/app/track endpoint on a background thread.
 *
 * Event building and sending catch Throwable and no-op on any failure.
 * If init() is never called all tracking methods do nothing.
 */
object Analytics {
    private const val PREFS = "movi47_analytics"
    private const val KEY_DEVICE_ID = "deviceId"
    /**
     * Used both as the first delay and as the gap between the end of one flush and the start of
     * the next.
     */
    private const val FLUSH_SECONDS = 20L
    /**
     * Queue length at which track asks for an upload without waiting for the timer.
     */
    private const val BATCH_SIZE = 8
    /**
     * Upper bound on queued events; when it is reached, the oldest events are dropped to make
     * room.
     */
    private const val MAX_QUEUE = 120

    /**
     * Volatile because it is read on the analytics thread and written by the thread that calls
     * init.
     */
    @Volatile
    private var enabled = false
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    private var deviceId = ""
    /**
     * Fixed once per process, so every batch of one run shares it, while deviceId survives across
     * runs.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * True only during the run that created the stored id, and sent with every batch of that run.
     */
    private var isNewDevice = false
    private var screenSpec = ""

    private val queue = ArrayDeque<JSONObject>()
    private var scheduler: ScheduledExecutorService? = null

    /** Call once. Failures are logged and never thrown. */
    fun init(context: Context) {
        try {
            appContext = context.applicationContext
            prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                // The apply call writes asynchronously, so a crash right away could lose the id
                // and a later run would count as new again.
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
                isNewDevice = true
            }
            deviceId = id
            val dm = appContext.resources.displayMetrics
            // Gives a value such as 1080x2400@420 for width, height and density dpi.
            screenSpec = "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}"
            enabled = true

            // A daemon thread, so pending analytics never keep the process alive.
            val s = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "movi47-analytics").apply { isDaemon = true }
            }
            // An exception escaping the task would stop the repeats, which is why flushNow catches
            // upload failures.
            s.scheduleWithFixedDelay({ flushNow() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
            scheduler = s

            // Queued before launch, so a first run sends install and then launch in the same
            // batch.
            if (isNewDevice) track("install")
            track("launch")
            // Runs after enabled is set, because track ignores events before that.
            reportSavedCrash()
        } catch (e: Throwable) {
            Log.w("Movi47", "analytics init failed: " + e.message)
        }
    }

    fun screen(name: String) = track("screen") { it.put("screenName", name) }

    fun search(query: String) = track("search") { it.put("query", query.take(120)) }

    fun watchlistAdd(tmdbId: Int, type: String, title: String?) {
        track("watchlist_add") {
            it.put("tmdbId", tmdbId)
            it.put("mediaType", type)
            if (title != null) it.put("title", title)
        }
    }

    fun playStart(tmdbId: Int, type: String, season: Int?, episode: Int?, title: String?, provider: String?, startMs: Long) {
        track("play_start") {
            content(it, tmdbId, type, season, episode, title)
            if (provider != null) it.put("provider", provider)
            // Clamped to 0..600000 ms, so a negative value is sent as 0 and anything above ten
            // minutes is sent as 600000.
            it.put("startMs", startMs.coerceIn(0, 600_000L))
        }
    }

    fun playHeartbeat(tmdbId: Int, type: String, season: Int?, episode: Int?, provider: String?) {
        track("play_heartbeat") {
            // Heartbeats carry no title, which keeps the frequent events small.
            content(it, tmdbId, type, season, episode, null)
            if (provider != null) it.put("provider", provider)
        }
    }

    fun playComplete(tmdbId: Int, type: String, season: Int?, episode: Int?, title: String?, provider: String?, watchSec: Long, durationSec: Long, rebuffers: Int, rebufferMs: Long) {
        track("play_complete") {
            content(it, tmdbId, type, season, episode, title)
            if (provider != null) it.put("provider", provider)
            // Each duration is capped at one day, so 90000 seconds is sent as 86400.
            it.put("watchSec", watchSec.coerceIn(0, 86_400L))
            it.put("durationSec", durationSec.coerceIn(0, 86_400L))
            it.put("rebuffers", rebuffers.coerceIn(0, 10_000))
            it.put("rebufferMs", rebufferMs.coerceIn(0, 86_400_000L))
        }
    }

    /** On next launch after a crash, upload the saved crash reason once. */
    private fun reportSavedCrash() {
        // Reads the same prefs file that the handler in installCrashCatcher writes.
        val crashPrefs = appContext.getSharedPreferences("movi47_crash", Context.MODE_PRIVATE)
        val sig = crashPrefs.getString("sig", null) ?: return
        val detail = crashPrefs.getString("detail", "") ?: ""
        // Cleared before the event is queued, so a crash is reported at most once, even if that
        // upload later fails.
        crashPrefs.edit().clear().apply()
        track("play_error") {
            // Uses the play_error shape with tmdbId 0 and provider app_crash so that the backend
            // can tell crashes apart from playback errors.
            it.put("tmdbId", 0); it.put("mediaType", "movie")
            it.put("provider", "app_crash"); it.put("errorCode", sig.take(60))
            it.put("title", detail.take(200))
        }
    }

    /** Wraps any crash: saves a compact signature (type + app-frames +
     *  top frames) to prefs, then hands the crash to the previous handler
     *  so it behaves normally. Must never throw itself. */
    fun installCrashCatcher(context: Context) {
        // The old handler is captured before it is replaced, so the crash can be passed on to it
        // afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Follows the cause chain to its deepest throwable, so a RuntimeException that
                // wraps an IOException is reported as the IOException.
                val root = generateSequence(throwable) { it.cause }.last()
                val frames = root.stackTrace
                val appFrames = frames.filter { it.className.startsWith("site.movi47") }.take(3)
                val topFrames = frames.take(2)
                // Joins up to three app frames and the two topmost frames, with duplicates
                // removed, so at most five entries of the form SimpleClass.method:line.
                val sig = (appFrames + topFrames).distinct().joinToString(" < ") {
                    it.className.substringAfterLast('.') + "." + it.methodName + ":" + it.lineNumber
                }
                val crashPrefs = context.applicationContext.getSharedPreferences("movi47_crash", Context.MODE_PRIVATE)
                // When the message is null, detail begins with the text null, because Kotlin
                // string concatenation turns a null into that text.
                crashPrefs.edit()
                    .putString("sig", root.javaClass.simpleName + " v1")
                    .putString("detail", root.message?.take(90) + " @ " + sig)
                    .commit() // synchronous — must persist before process dies
            } catch (_: Throwable) {}
            // Runs even if saving failed, so the usual crash handling still happens; when there
            // was no previous handler, nothing further runs.
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun playError(tmdbId: Int, type: String, season: Int?, episode: Int?, provider: String?, errorCode: String) {
        track("play_error") {
            content(it, tmdbId, type, season, episode, null)
            if (provider != null) it.put("provider", provider)
            it.put("errorCode", errorCode.take(60))
        }
    }

    fun flush() {
        if (!enabled) return
        // Hands the upload to the analytics thread, so callers never block on the network.
        scheduler?.execute { flushNow() }
    }

    private fun content(json: JSONObject, tmdbId: Int, type: String, season: Int?, episode: Int?, title: String?) {
        json.put("tmdbId", tmdbId)
        // Any type other than tv is reported as movie.
        json.put("mediaType", if (type == "tv") "tv" else "movie")
        // A season or episode of zero or below is left out rather than sent.
        if (season != null && season > 0) json.put("season", season)
        if (episode != null && episode > 0) json.put("episode", episode)
        if (!title.isNullOrBlank()) json.put("title", title.take(200))
    }

    /**
     * The build lambda runs inside the try block, so an exception while filling the event drops
     * only that event.
     */
    private fun track(type: String, build: ((JSONObject) -> Unit)? = null) {
        if (!enabled) return
        try {
            val event = JSONObject().put("type", type).put("ts", System.currentTimeMillis())
            build?.invoke(event)
            val shouldFlush = synchronized(queue) {
                // Evicts from the front until there is room, keeping the newest 119 events before
                // the append.
                while (queue.size >= MAX_QUEUE) queue.removeFirst()
                queue.addLast(event)
                queue.size >= BATCH_SIZE
            }
            // Called outside the lock; when the flush runs later, it uploads whatever is queued at
            // that moment.
            if (shouldFlush) flush()
        } catch (_: Throwable) {
            // never crash
        }
    }

    /**
     * Rebuilt on every flush, so the network field matches the connection at send time.
     */
    private fun deviceJson(): JSONObject {
        return JSONObject()
            .put("deviceId", deviceId)
            .put("sessionId", sessionId)
            .put("isNewDevice", isNewDevice)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("osVersion", Build.VERSION.RELEASE ?: "")
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("model", Build.MODEL ?: "")
            .put("abi", Build.SUPPORTED_ABIS?.firstOrNull() ?: "")
            .put("screen", screenSpec)
            .put("network", networkType())
    }

    private fun networkType(): String {
        return try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns none when there is no active network or no capabilities for it.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
            // Checked in order, so a network that reports both wifi and cellular counts as wifi.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Throwable) { "other" }
    }

    private fun flushNow() {
        if (!enabled) return
        val batch = synchronized(queue) {
            // The return leaves flushNow itself, and the inline synchronized block releases the
            // lock on the way out.
            if (queue.isEmpty()) return
            // Copies and clears under the lock, so the network call runs without the lock and
            // track can keep adding events meanwhile.
            val copy = queue.toList(); queue.clear(); copy
        }
        try {
            val body = JSONObject()
                .put("device", deviceJson())
                .put("events", JSONArray().also { arr -> batch.forEach { arr.put(it) } })
                .toString()
            val request = Request.Builder()
                .url(Net.url("api/app/track"))
                .header("User-Agent", appUserAgent())
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // The response status is not checked, and the batch has already left the queue, so a
            // failed send does not put its events back.
            Net.client.newCall(request).execute().close()
        } catch (_: Throwable) {
            // drop silently — analytics must never surface errors
        }
    }

    /** User-Agent identifying the app. */
    fun appUserAgent(): String =
        "Movi47Android/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
}

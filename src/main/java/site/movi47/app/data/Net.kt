/*
 * Creates the shared HTTP clients and the API wrapper, and builds request URLs against a base
 * address. Call init once before using the client, the media client, the cookie jar or the API.
 * The media client is derived from the main client, so it keeps the same cookie jar, timeouts and
 * redirect settings and adds two interceptors. The API receives the main client and the lenient
 * Json instance.
 */
package site.movi47.app.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Shared networking singletons; [init] must be called before the clients or [api] are used.
 */
object Net {
    lateinit var client: OkHttpClient
        private set
    lateinit var mediaClient: OkHttpClient
        private set
    lateinit var cookies: PersistentCookieJar
        private set
    lateinit var api: Movi47Api
        private set

    /**
     * This lenient decoder skips unknown keys, tolerates non-strict JSON and coerces invalid
     * values, such as a null for a non-nullable field that has a default, to the field's default.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        isLenient = true
    }

    private const val UA = "Mozilla/5.0 (Linux; Android 14) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/133.0.0.0 Mobile Safari/537.36"

    fun init(context: Context) {
        cookies = PersistentCookieJar(context.applicationContext)
        client = OkHttpClient.Builder()
            .cookieJar(cookies)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)  // 0 disables the call-level timeout
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
        // newBuilder copies the base client's cookie jar, timeouts and connection pool, so both
        // clients share connections and cookies.
        mediaClient = client.newBuilder()
            // Media requests additionally pass through the stub-strip and playback-header interceptors.
            .addInterceptor(StubStripInterceptor())
            .addInterceptor(playbackHeaders)
            .build()
        api = Movi47Api(client, json)
    }

    private const val BASE = "https://movi47.site"

    val playbackHeaders = UpstreamHeadersInterceptor()

    /** The system property `movi47.base` points the app at another server (read per call). */
    private fun base(): HttpUrl = System.getProperty("movi47.base", BASE).toHttpUrl()
    /**
     * For example, path "/movies/1" with query page=2 and q=null becomes base/movies/1?page=2: the
     * leading slash is trimmed, the slashes split the path into segments, and null values are
     * dropped.
     */
    internal fun url(path: String, query: Map<String, Any?> = emptyMap()): HttpUrl =
        base().newBuilder().apply {
            addPathSegments(path.trimStart('/'))
            query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) }
        }.build()

    internal fun uaHeader() = UA
}

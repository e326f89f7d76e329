package site.movi47.app.data

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the playing stream's headers, and its cookies on its cookie host, to media requests. */
class UpstreamHeadersInterceptor : Interceptor {
    @Volatile
    private var stream = Stream()

    fun set(stream: Stream) {
        this.stream = stream
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val s = stream
        val request = chain.request().newBuilder().apply {
            s.headers.forEach { (k, v) -> header(k, v) }
            val host = chain.request().url.host
            val cookieHost = s.cookieHost.trimStart('.')
            // A blank cookie host sends the cookies to every media host.
            if (s.cookies.isNotBlank() && (cookieHost.isEmpty() || host == cookieHost || host.endsWith(".$cookieHost"))) {
                header("Cookie", s.cookies)
            }
        }.build()
        return chain.proceed(request)
    }
}

package site.movi47.app.data

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody

/**
 * Some hosts disguise media segments as pictures: an image header (the stub) sits before the
 * MPEG-TS packets. A media response that starts with an image signature loses the bytes before its
 * first TS packet (sync byte 0x47, repeated 188 bytes on); any other response passes unchanged.
 */
class StubStripInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        val head = response.peekBody(PEEK).bytes()
        if (IMAGE_SIGNATURES.none { sig -> head.size >= sig.size && sig.indices.all { head[it] == sig[it] } }) return response
        val start = (0 until head.size - TS_PACKET).firstOrNull { head[it] == SYNC && head[it + TS_PACKET] == SYNC }
            ?: return response
        val source = body.source().apply { skip(start.toLong()) }
        val length = body.contentLength().let { if (it >= 0) it - start else -1 }
        return response.newBuilder()
            .body(source.asResponseBody("video/mp2t".toMediaType(), length))
            .removeHeader("Content-Length")
            .build()
    }

    private companion object {
        const val PEEK = 8192L
        const val TS_PACKET = 188
        const val SYNC = 0x47.toByte()
        val IMAGE_SIGNATURES = listOf(
            byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()),
            byteArrayOf(0xFF.toByte(), 0xD8.toByte()),
            "GIF8".toByteArray(),
        )
    }
}

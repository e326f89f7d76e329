package site.movi47.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps every cookie (the session among them) in SharedPreferences, so it survives a restart.
 * Expired cookies are dropped, which is also how a server deletes one.
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("movi47_cookies", Context.MODE_PRIVATE)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val edit = prefs.edit()
        for (c in cookies) {
            val key = "${c.domain}|${c.path}|${c.name}"
            if (c.expiresAt <= System.currentTimeMillis()) edit.remove(key) else edit.putString(key, c.toString())
        }
        edit.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        val live = prefs.all.mapNotNull { (key, value) ->
            // A host-only cookie's text has no domain, so it is parsed against its domain from the key.
            val c = Cookie.parse("http://${key.substringBefore('|')}/".toHttpUrl(), value as String)
            if (c == null || c.expiresAt <= now) { edit.remove(key); null } else c
        }
        edit.apply()
        return live.filter { it.matches(url) }
    }
}

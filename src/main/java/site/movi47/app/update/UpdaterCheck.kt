package site.movi47.app.update

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.BuildConfig
import site.movi47.app.data.Net

/** žč§ŪĆ®ŪēėÍĪįŽāė žú†Ūö®Ūēú žóÖŽćįžĚīŪäłÍįÄ žóÜžúľŽ©ī null žĚĄ ŽįėŪôėŪēúŽč§. */
suspend fun CoroutineScope.checkAvailable(): Updater.Available? = runCatching {
    // Any exception from the request or parsing is logged and yields null.
    val r = Net.api.appVersion(BuildConfig.VERSION_CODE)
    // A null latest means no update, even when updateAvailable is true.
    val l = r.latest
    // apk_url žóź "movi47-tv" ÍįÄ Žď§žĖī žěąŽäĒ Í≤ĹžöįžóźŽßĆ žóÖŽćįžĚīŪäłŽ°ú žĚłž†ēŪēúŽč§.
    if (r.updateAvailable && l != null && l.versionCode > BuildConfig.VERSION_CODE &&
        l.apkUrl.isNotBlank() && l.apkUrl.contains("movi47-tv", ignoreCase = true))
        // The forced flag only reaches callers when every check passes.
        Updater.Available(l, r.forced) else null
}.onFailure { Log.d("Movi47Update", "check failed: ${it.message}") }.getOrNull()

package site.movi47.app.data

import kotlinx.serialization.Serializable

/**
 * Dati di una release APK.
 *
 * Tutti i campi hanno default: un campo assente nel JSON prende il valore
 * di default.
 */
@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val whatsNew: String = "",
    val sizeBytes: Long = 0,
    val sha256: String? = null,
)

/*
 * Carries one provider's duration in milliseconds, count and success flag, all defaulted.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProviderTiming(
    val provider: String = "",
    val durationMs: Long = 0,
    val count: Int = 0,
    val ok: Boolean = false,
)

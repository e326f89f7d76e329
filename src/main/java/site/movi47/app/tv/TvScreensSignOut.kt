/*
 * Signs out on the IO dispatcher, then clears the session on the caller's context; if sign-out
 * throws, the session stays set.
 */
package site.movi47.app.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.SessionState

internal suspend fun signOutAndClearSession() {
    withContext(Dispatchers.IO) {
        Net.api.signOut()
    }
    SessionState.set(null)
}

package site.movi47.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The signed-in user, observed by the screens; null when signed out. */
object SessionState {
    var user by mutableStateOf<SessionUser?>(null)
        private set

    /** Asks the server for the session; a failed check reads as signed out. */
    suspend fun refresh() {
        user = withContext(Dispatchers.IO) { Net.api.session() }
    }

    fun set(user: SessionUser?) {
        this.user = user
    }
}

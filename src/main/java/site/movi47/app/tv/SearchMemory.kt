package site.movi47.app.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the current search query as observable state. */
internal object SearchMemory {
    /**
     * Held in a singleton, so the query outlives screens; readers recompose on each write.
     */
    var query: String by mutableStateOf("")
}

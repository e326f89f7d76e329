package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.TitleDetails

/**
 * Captures everything screenLazyListContent needs so this can serve as a LazyListScope content
 * block; each call rebuilds the list from the current values of the captured states.
 */
internal class TvScreensLambda15(
    private val details: TitleDetails,
    private val requester: FocusRequester,
    private val scope: CoroutineScope,
    private val state: LazyListState,
    private val onPlay: (Int, String, String, String, String, String?) -> Unit,
    private val index: Int,
    private val title: String,
    private val type: String,
    private val focused: MutableState<String?>,
    private val query: MutableState<String>,
    private val season: MutableIntState,
    private val selected: MutableState<OwnEpisodeTarget?>,
    private val loadSeason: (Int) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Argument order must match screenLazyListContent's parameters exactly; the receiving
        // scope goes last.
        screenLazyListContent(details, requester, scope, state, onPlay, index, title, type, focused, query, season, selected, loadSeason, lazyListScope)
    }
}

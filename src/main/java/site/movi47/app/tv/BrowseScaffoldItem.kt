/*
 * Adds the single leading item of the browse column. It picks what to show from the optional
 * header and the hero list, and passes the shared FocusRequester to whichever one renders. The
 * hero carousel also gets a callback that scrolls the column back to its first item.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.movi47.app.data.CatalogTitle

// Top slot of the browse column: a custom header when one is given, otherwise
// the hero carousel, otherwise a loader while there are no hero titles yet.
internal fun LazyListScope.browseScaffoldTopItem(
    header: (@Composable (FocusRequester) -> Unit)?,
    first: FocusRequester,
    hero: List<CatalogTitle>,
    heroEyebrow: String,
    scope: CoroutineScope,
    list: LazyListState,
    onOpen: (CatalogTitle) -> Unit,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    inRows: State<Boolean>,
) {
    // This item is added first, so it sits at index 0, the index that the carousel's scroll
    // callback animates back to.
    item {
        // A supplied header wins even when hero titles are available, and it is handed the first
        // requester so it can place the initial focus.
        if (header != null) {
            header(first)
        } else if (hero.isNotEmpty()) {
            // Reading inRows.value here recomposes this item when it changes, and its negation is
            // passed as the fourth argument.
            HeroCarousel(
                hero,
                heroEyebrow,
                first,
                !inRows.value,
                { scope.launch { list.animateScrollToItem(0) } },
                onOpen,
                onPlay,
            )
        } else {
            // The fixed 440dp height gives the loading state a set size while the hero list is
            // empty.
            Box(Modifier.fillMaxWidth().height(440.dp), contentAlignment = Alignment.Center) {
                TvLoader()
            }
        }
    }
}

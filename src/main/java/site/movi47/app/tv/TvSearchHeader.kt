/*
 * Renders the header of the search screen as a grid item: a heading, a text field bound to
 * memory.query, and one status line. The field writes each edit straight into memory.query.
 * results and searching are only read here. Their values are read during composition, so the
 * status line and the field's down target follow changes to them.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.CatalogTitle
import site.movi47.app.ui.ink3

private class TvSearchHeader(
    private val field: FocusRequester,
    private val firstResult: FocusRequester,
    private val memory: SearchMemory,
    private val results: MutableState<List<CatalogTitle>>,
    private val searching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        Column {
            RowHeading("FIND ANYTHING", "Search")
            // Leaving the field points focus at the first result only while results exist. With
            // none, downTarget is null.
            TvField(
                value = memory.query,
                onChange = { memory.query = it },
                placeholder = "Films, series, anime…",
                icon = Icons.Rounded.Search,
                ime = ImeAction.Search,
                focusRequester = field,
                downTarget = if (results.value.isEmpty()) null else firstResult,
                modifier = Modifier.fillMaxWidth(0.62f),
            )
            Spacer(Modifier.height(6.dp))
            // Cases are checked in order, so an active search shows "Searching…" even when an
            // older count or no-results message would also match.
            Text(
                when {
                    searching.value -> "Searching…"
                    // The no-results message needs at least two characters after trimming. For
                    // example, " a " trims to "a" with length 1, so with no results it falls
                    // through to the prompt.
                    memory.query.trim().length >= 2 && results.value.isEmpty() ->
                        "No results for “${memory.query.trim()}”."
                    // With a trimmed query under two characters, any non-empty results list still
                    // shows its count here.
                    results.value.isNotEmpty() -> "${results.value.size} results"
                    else -> "Press OK to type. Results appear as you go."
                },
                Modifier.padding(top = 4.dp),
                color = ink3,
                fontSize = 12.sp,
            )
        }
    }
}

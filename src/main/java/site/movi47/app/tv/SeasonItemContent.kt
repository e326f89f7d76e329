/*
 * Renders the season chip at a list index. The chip is marked selected when its number matches the
 * shared season state.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import site.movi47.app.data.SeasonRef

internal class SeasonItemContent(
    private val items: List<SeasonRef>,
    private val seasonState: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ref = items[index]
        SeasonChip(
            label = "Season ${ref.number}",
            selected = ref.number == seasonState.intValue,
            onClick = remember(ref) {
                SeasonChipClick(
                    season = ref,
                    seasonState = seasonState,
                )
            },
        )
    }
}

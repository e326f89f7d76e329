/*
 * Click callback that selects a season by writing its number into shared state.
 */
package site.movi47.app.tv

import androidx.compose.runtime.MutableIntState
import site.movi47.app.data.SeasonRef

internal class SeasonChipClick(
    private val season: SeasonRef,
    private val seasonState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        seasonState.intValue = season.number
    }
}

/*
 * Forwards one episode's identifiers, title and artwork to onPlay when clicked.
 */
package site.movi47.app.tv

import androidx.compose.runtime.MutableIntState
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.TitleDetails

internal class PlayAction(
    private val onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    private val id: Int,
    private val type: String,
    private val ep: EpisodeRef,
    private val details: TitleDetails,
    private val art: String,
    private val seasonState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The season is read at click time, so a remembered instance follows season changes.
        onPlay(id, type, seasonState.intValue, ep.number, details.title, art)
    }
}

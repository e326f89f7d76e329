package site.movi47.app.tv

import site.movi47.app.data.ProgressItem
import site.movi47.app.data.TitleDetails

/**
 * Zero-argument click handler that binds one progress item to onProgressClick along with the
 * title's details and play callback.
 */
internal class TvDetailScreenLambda2(
    private val details: TitleDetails,
    private val onPlay: (Int, String, String, String, String, String?) -> Unit,
    private val index: Int,
    private val title: String,
    private val item: ProgressItem,
    private val type: String,
) : Function0<Unit> {
    override fun invoke() {
        onProgressClick(details, onPlay, index, title, item, type)
    }
}

package site.movi47.app.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Composable-shaped content block whose captured values are forwarded unchanged to
 * screenItemContent.
 */
internal class TvScreensLambda20(
    private val title: String,
    private val onSelect: (NavTab) -> Unit,
    private val label: String,
    private val icon: ImageVector,
    private val selected: Boolean,
    private val index: Int,
    private val count: Int,
    private val requester: FocusRequester,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val requester1: FocusRequester,
    private val rowIndex: Int,
    private val columnIndex: Int,
    private val itemCount: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed flags go last, passed through untouched.
        screenItemContent(title, onSelect, label, icon, selected, index, count, requester, onClick, modifier, requester1, rowIndex, columnIndex, itemCount, composer, changed)
    }
}

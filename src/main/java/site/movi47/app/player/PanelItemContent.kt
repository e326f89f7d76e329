/*
 * Renders the row at index i from its label and selected flag, wiring its click to act(i).
 */
package site.movi47.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
fun LazyItemScope.PanelItemContent(
  items: List<Pair<String, Boolean>>,
  selIdx: Int,
  firstSel: FocusRequester,
  act: (Int) -> Unit,
  i: Int,
) {
  val (label, sel) = items[i]
  // Other rows get null, so firstSel attaches only to the selIdx row.
  val focus = if (i == selIdx) firstSel else null
  PanelRow(label, sel, focus, { act(i) })
}

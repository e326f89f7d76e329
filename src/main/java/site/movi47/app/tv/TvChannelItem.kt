/*
 * Draws one channel entry of a lazy row: a focusable tile, a one-line name and an underline in the
 * channel's color. invoke finds the channel by index and compares it with the shared MutableState
 * to decide whether it is selected. The click action is handed that same state holder.
 */
package site.movi47.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import site.movi47.app.ui.Channel
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink3

/** One entry of the channel row: a focusable tile, the channel name and a colored underline when selected. */
class TvChannelItem(
    private val items: List<Channel>,
    private val channelState: MutableState<Channel?>,
    private val firstCh: FocusRequester,
) {
    /**
     * The index i must be valid for items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // Reading channelState.value here makes the item recompose whenever the selection
            // changes; a null selection leaves every item unselected.
            val ch = items[i]; val sel = ch == channelState.value
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Keyed on ch, so the action is rebuilt only when this slot shows a different
                // channel.
                val onClick = remember(ch) {
                    TvChannelSelectAction(ch, channelState)
                }
                // Only the tile at index 0 gets firstCh, so focus requested through it lands on
                // the first channel.
                TvFocusBox(
                    modifier = Modifier.size(92.dp),
                    shape = RoundedCornerShape(22.dp),
                    focusScale = 1.1f,
                    requester = if (i == 0) firstCh else null,
                    onClick = onClick,
                ) {
                    ChannelTileContent(ch, sel)(this, it)
                }
                Spacer(Modifier.height(8.dp))
                Text(ch.name, color = if (sel) ink1 else ink3, fontSize = 12.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
                // When unselected the bar keeps its 3 dp height and 4 dp top padding and only its
                // width drops to zero, so the column keeps its height and the row does not shift
                // on selection.
                Box(Modifier.padding(top = 4.dp).width(if (sel) 22.dp else 0.dp).height(3.dp)
                    .clip(CircleShape).background(Color(ch.color)))
            }
    }
}

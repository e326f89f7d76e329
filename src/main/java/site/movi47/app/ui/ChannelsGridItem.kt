/*
 * Renders the channel and sport-type pickers over two MutableState holders owned by the caller. A
 * tap writes straight into that state, which recomposes this item and any other reader. A tile or
 * pill is drawn selected when its value equals the current one. If the current value matches no
 * entry in CHANNELS or TYPES, nothing is shown selected.
 */
package site.movi47.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Header grid item of the channels screen: title, a horizontal row of
 * channel tiles (tapping one selects it) and a row of sport-type pills
 * (tapping one selects that type).
 */
@Composable
fun LazyGridItemScope.ChannelsGridItem(
    channelState: MutableState<Channel>,
    typeState: MutableState<String>,
) {
    // The `by` delegates make the click lambdas below write channelState.value and
    // typeState.value, not local copies.
    var selectedChannel by channelState
    var selectedType by typeState
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle(eyebrow = "EVERY STREAMER, ONE PLACE", title = "Channels", null)
        Spacer(Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // No key is passed to items, so tiles are tracked by position in CHANNELS.
            items(CHANNELS) { channel ->
                ChannelTile(
                    channel = channel,
                    selected = channel == selectedChannel,
                    onClick = { selectedChannel = channel },
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each TYPES pair gives value and label: only value is stored and compared, and label
            // is only displayed. A plain Row composes every pill at once.
            TYPES.forEach { (value, label) ->
                Pill(
                    label = label,
                    selected = selectedType == value,
                    onClick = { selectedType = value },
                )
            }
        }
    }
}

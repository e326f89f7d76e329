package site.movi47.app.tv

import androidx.compose.runtime.MutableState

import site.movi47.app.ui.Channel

/** [TvChannelsScreen]: pressing a channel tile selects it. */
internal class TvChannelSelectAction(
    private val channel: Channel,
    private val channelState: MutableState<Channel?>,
) : () -> Unit {
    /**
     * Every composable reading channelState recomposes after this write.
     */
    override fun invoke() {
        channelState.value = channel
    }
}

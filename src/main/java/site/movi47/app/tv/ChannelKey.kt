/*
 * Adapts an (index, channel) key into an index-only key by looking up items[index].
 */
package site.movi47.app.tv

import site.movi47.app.ui.Channel

internal class ChannelKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

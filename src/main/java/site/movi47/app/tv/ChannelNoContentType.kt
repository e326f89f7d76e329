/*
 * Gives every channel index a null content type; out-of-range indexes throw.
 */
package site.movi47.app.tv

import site.movi47.app.ui.Channel

internal class ChannelNoContentType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}

/*
 * Maps a list index to the key computed from that item.
 */
package site.movi47.app.tv

internal class EpisodeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

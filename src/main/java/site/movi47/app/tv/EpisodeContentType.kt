/*
 * Maps a list index to its item's content type via the supplied function.
 */
package site.movi47.app.tv

internal class EpisodeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

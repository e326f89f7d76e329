/*
 * Content-type function that returns null for every item, ignoring its argument.
 */
package site.movi47.app.tv

internal object SeasonDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

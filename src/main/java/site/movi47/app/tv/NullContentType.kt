/*
 * A shared function object that ignores its argument and always returns null.
 */
package site.movi47.app.tv

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

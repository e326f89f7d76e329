/*
 * A shared no-op callback that does nothing when invoked.
 */
package site.movi47.app.tv

internal object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}

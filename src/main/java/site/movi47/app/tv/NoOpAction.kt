/*
 * Callback that does nothing, passed where an action is required.
 */
package site.movi47.app.tv

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}

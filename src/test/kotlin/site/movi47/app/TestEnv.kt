package site.movi47.app

import org.junit.rules.ExternalResource
import site.movi47.stub.BackendStub

/** Starts the backend stand-in once per JVM, resets its state and points [site.movi47.app.data.Net] at it.
 *  Use as `@get:Rule(order = 0) val stub = StubRule()`, before the compose rule launches an activity. */
class StubRule : ExternalResource() {
    override fun before() {
        System.setProperty("movi47.base", BackendStub.start())
        BackendStub.reset()
    }
}

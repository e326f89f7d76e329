package site.movi47.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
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

/**
 * The compose rule for [A], with effects resumed on the test's main thread: under the rule's default
 * (unconfined) dispatcher a LaunchedEffect goes on in the thread that ends its `withContext(Dispatchers.IO)`,
 * and may recompose and measure there while the main thread does too. ShortsPagingTest and the player keep
 * the default: a swipe during a fetch and the player's clock are timed by it.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
inline fun <reified A : ComponentActivity> appRule() = createAndroidComposeRule(A::class.java, StandardTestDispatcher())

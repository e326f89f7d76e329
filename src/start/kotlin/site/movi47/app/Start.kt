package site.movi47.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import site.movi47.device.FakeCodecs
import site.movi47.device.MediaClockShadow
import site.movi47.device.PacedAudioTrack
import site.movi47.stub.BackendStub

/**
 * The start: runs the real activity under Robolectric (the host) against the backend stand-in, with the device
 * stand-ins (stubs/device) for decoders and the media clock, applies the
 * steps given on the command line, and after each step writes shots/NN.png and prints the texts on screen.
 * usage: Start tv [KEY|type:TEXT ...]      keys: UP DOWN LEFT RIGHT ENTER BACK PLAY FF RW MENU
 *        Start phone [TEXT-TO-TAP|type:TEXT|BACK ...]
 * type:{code} types the last code the stand-in e-mailed; -Dmovi47.release=N makes the stand-in offer versionCode N.
 */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("start.steps", args.drop(1).joinToString("\u0000"))
    val cls = if (args.firstOrNull() == "phone") PhoneStart::class.java else TvStart::class.java
    val result = JUnitCore().run(cls)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private val KEYS = mapOf(
    "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN, "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
    "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT, "ENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
    "PLAY" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "FF" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
    "RW" to KeyEvent.KEYCODE_MEDIA_REWIND, "MENU" to KeyEvent.KEYCODE_MENU,
)

abstract class StartRun(private val launch: Class<out Activity>, private val touch: Boolean) {
    @get:Rule val compose = createEmptyComposeRule()
    private val stack = ArrayDeque<ActivityScenario<Activity>>()

    @Test fun run() {
        System.setProperty("movi47.base", BackendStub.start())
        FakeCodecs.register("video/avc", "audio/mp4a-latm")
        @Suppress("UNCHECKED_CAST")
        stack.addLast(ActivityScenario.launch(launch) as ActivityScenario<Activity>)
        val steps = System.getProperty("start.steps").orEmpty().split('\u0000').filter { it.isNotEmpty() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            // A phone step is a tap by text ("Play" too), or BACK.
            val code = KEYS[step.uppercase()]?.takeIf { !touch || it == KeyEvent.KEYCODE_BACK }
            when {
                // {code} is the last code the stand-in e-mailed; a phone fills the first empty field, a TV the focused one.
                step.startsWith("type:") -> (if (touch) compose.onAllNodes(emptyField).onFirst() else compose.onNode(isFocused()))
                    .performTextInput(step.removePrefix("type:").replace("{code}", BackendStub.lastSentCode.orEmpty()))
                code != null -> top { a ->
                    // Like a remote: a key goes to the top window (a dialog's, if one shows), which leaves touch mode
                    // and focuses its content (not on a phone); the focused composable gets it first, the window the rest.
                    val w = window(a)
                    val root = composeRoot(w.decorView)
                    if (!touch && w.decorView.run { isInTouchMode || findFocus() == null }) (root as? View)?.requestFocusFromTouch()
                    val down = KeyEvent(KeyEvent.ACTION_DOWN, code)
                    if (root != null && root.sendKeyEvent(ComposeKeyEvent(down))) root.sendKeyEvent(ComposeKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)))
                    else { w.callback.dispatchKeyEvent(down); w.callback.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)) }
                }
                // The first node with that text: a screen's own label comes before the bottom bar's.
                else -> compose.onAllNodesWithText(step, useUnmergedTree = true).onFirst().performClick()
            }
            show(i + 1, step)
        }
        while (stack.isNotEmpty()) stack.removeLast().close()
    }

    private fun composeRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun top(block: (Activity) -> Unit) = stack.last().onActivity { block(it) }

    /** The window on top: a dialog that [a] shows (e.g. the update offer), else its own. */
    private fun window(a: Activity): Window = ShadowDialog.getLatestDialog()
        ?.takeIf { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === a } }
        ?.window ?: a.window

    private val emptyField = SemanticsMatcher("an empty text field") {
        it.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text == ""
    }

    /**
     * Lets the app work (network on IO, 3 s of app time: the looper and compose's clock, in 10 ms ticks),
     * hosts any activity it started, prints an intent that no activity of the app takes, then reports.
     */
    private fun show(n: Int, step: String) {
        repeat(300) {
            Thread.sleep(10)
            compose.mainClock.advanceTimeBy(10)
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        compose.waitForIdle()
        var started: Intent? = null
        var ours = false
        top { a -> started = shadowOf(a).nextStartedActivity; ours = started?.resolveActivity(a.packageManager) != null }
        started?.let { intent ->
            if (!ours) println("== intent for the system: action=${intent.action} type=${intent.type} uri=${intent.data}")
            else { @Suppress("UNCHECKED_CAST") stack.addLast(ActivityScenario.launch<Activity>(intent)); return show(n, step) }
        }
        while (stack.size > 1 && stack.last().state.isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED).not()) stack.removeLast()
        var finishing = false
        top { finishing = it.isFinishing }
        if (finishing && stack.size > 1) { stack.removeLast().close(); return show(n, step) }
        val file = File("shots").apply { mkdirs() }.resolve("%02d.png".format(n))
        top { a -> file.outputStream().use { shot(a).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        println("== step $n: $step -> ${file.path}" + if (finishing) " (the app has left)" else "")
        var nodes = emptyList<SemanticsNode>()
        top { a -> nodes = composeRoot(window(a).decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::flatten).orEmpty() }
        nodes.filter { SemanticsProperties.Text in it.config }
            .sortedWith(compareBy({ it.boundsInRoot.top.toInt() / 8 }, { it.boundsInRoot.left }))
            .map { node -> node.config[SemanticsProperties.Text].joinToString(" ") }
            .filter { it.isNotBlank() }.distinct().forEach { println("   $it") }
    }

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::flatten)

    /** The activity's window, with a dialog on top drawn at its centre. */
    private fun shot(a: Activity): Bitmap = copy(a.window).apply {
        window(a).takeIf { it !== a.window }?.let { d ->
            val top = copy(d)
            Canvas(this).drawBitmap(top, (width - top.width) / 2f, (height - top.height) / 2f, null)
        }
    }

    private fun copy(w: Window): Bitmap {
        val v = w.decorView
        val bmp = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        PixelCopy.request(w, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bmp
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [MediaClockShadow::class, PacedAudioTrack::class])
class TvStart : StartRun(site.movi47.app.tv.TvActivity::class.java, touch = false)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port-mdpi", shadows = [MediaClockShadow::class, PacedAudioTrack::class])
class PhoneStart : StartRun(site.movi47.app.ui.PhoneActivity::class.java, touch = true)

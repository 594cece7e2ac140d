package com.branolia.wear

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helper: starts MainActivity under Robolectric, reads the texts of its Compose screen and taps its buttons. */
class Screen : AutoCloseable {
    init {
        // AndroidViewModelFactory keeps the first Application it saw; each Robolectric test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Ends the activity and runs what it left on the main looper: Compose's dispatcher outlives a test, and a frame
     * that Robolectric drops between tests would stall the next test's screen.
     */
    override fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes() = root(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.all().orEmpty()

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Taps the first enabled button that shows [label]; false while there is none. */
    fun tap(label: String): Boolean {
        val button = nodes().firstOrNull { n ->
            SemanticsProperties.Disabled !in n.config && SemanticsActions.OnClick in n.config && n.all().any { it.text() == label }
        } ?: return false
        button.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }

    /** Lets the main looper run on its fake clock, twice as fast as real time, until [done] or [ms] of that clock. */
    fun runUntil(ms: Long = 15_000, done: Screen.() -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            left -= 100
        }
        return done()
    }
}

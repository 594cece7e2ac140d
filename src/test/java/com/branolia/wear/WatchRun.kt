package com.branolia.wear

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: runs the watch app with Robolectric as its host (mvn test -Dtest=WatchRun, see the README). It starts
 * MainActivity, keeps the main looper going for -Dseconds of the app's clock (120 by default), prints the screen's
 * texts as one line whenever they change, and taps each button text of -Dtaps (comma-separated) once, in order,
 * on the first button that shows it once it appears.
 */
@RunWith(RobolectricTestRunner::class)
class WatchRun {
    @Test fun run() {
        val taps = ArrayDeque(System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() })
        var shown = emptyList<String>()
        Screen().use { screen ->
            screen.runUntil(System.getProperty("seconds", "120").toLong() * 1000) {
                val now = texts()
                if (now != shown) {
                    shown = now
                    println(now.joinToString(" | ") { it.replace("\n", " ") })
                }
                if (taps.isNotEmpty() && tap(taps.first())) taps.removeFirst()
                false
            }
        }
    }
}

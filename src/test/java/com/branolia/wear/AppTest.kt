package com.branolia.wear

import android.os.VibratorManager
import androidx.lifecycle.ViewModelProvider
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.branolia.stubs.CloudStandIn
import com.branolia.wear.complication.MoodComplicationService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import java.net.ServerSocket
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private var standIn: CloudStandIn? = null
    private lateinit var screen: Screen
    /**
     * The view model is looked up again on each read, so it always belongs to the activity of the
     * current screen.
     */
    private val viewModel get() = ViewModelProvider(screen.activity)[WatchViewModel::class.java]
    /**
     * This is the total milliseconds of vibration that Robolectric's shadow recorded on the
     * default vibrator.
     */
    private val vibrated get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds

    @After fun stop() {
        // The check stops a failure before the screen existed from turning into a second error
        // during cleanup.
        if (::screen.isInitialized) screen.close()
        standIn?.stop()
    }

    private fun up(port: Int = 0) = CloudStandIn(port).also { standIn = it; System.setProperty("branolia.cloud", it.url) }

    private fun showsAUserCode() = screen.runUntil { standIn!!.grants.values.any { it.userCode in texts() } }

    /** Starts the app, approves the user code it shows and waits for Home. */
    private fun signIn() {
        screen = Screen()
        assertTrue(showsAUserCode())
        // single() also asserts that the app started exactly one sign-in.
        assertTrue(standIn!!.approve(standIn!!.grants.values.single().userCode))
        assertTrue(screen.runUntil { viewModel.state.value is UiState.Home })
    }

    @Test fun signInLeadsHomeToTheNodeFaceAndCards() {
        up()
        assertEquals(0L, vibrated)
        signIn()
        // "o_o" is POINT's open glyph, the face shown while requests wait.
        assertTrue(screen.runUntil { "o_o" in texts() })
        assertEquals("mira pc", MoodStore(app).nodeId)
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("выкатка", "release 1.4 to prod", "shell", "rm -rf build/", "прогон не пережил рестарт")))
        // There is one "да" button per pending request, r1 and r2.
        assertEquals(2, texts.count { it == "да" })
        assertEquals(120L, vibrated)
        val service = Robolectric.setupService(MoodComplicationService::class.java)
        val short = runBlocking { service.onComplicationRequest(ComplicationRequest(1, ComplicationType.SHORT_TEXT, false)) }
        // The complication counts the same two pending requests.
        assertEquals("ждёт 2", (short as ShortTextComplicationData).text.getTextAt(app.resources, Instant.now()))
    }

    @Test fun yesAnswersTheRequestAndHomeRefreshes() {
        val standIn = up()
        signIn()
        // The reset means only vibration caused after answering is counted.
        ShadowVibrator.reset()
        assertTrue(screen.runUntil { tap("да") })
        assertTrue(screen.runUntil { "выкатка" !in texts() && "да" in texts() })
        assertEquals(listOf("r2"), standIn.requests.getValue("mira pc").map { it.jsonObject.getValue("id").jsonPrimitive.content })
        assertEquals(0L, vibrated)
        standIn.stop()
        assertTrue(screen.runUntil { tap("да") })
        assertTrue(screen.runUntil { "ответ не доехал" in texts() })
    }

    @Test fun signInShowsTheErrorAndRetryWhenTheCloudIsDownAndACodeOnceItIsUp() {
        // The socket is bound to get a free port and then closed, so nothing listens there until
        // up(port) reuses it.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("branolia.cloud", "http://127.0.0.1:$port")
        screen = Screen()
        assertTrue(screen.runUntil { "повторить" in texts() })
        assertTrue("дверь не ответила" in screen.texts())
        // While the error shows, the face still animates: a "-_-" frame appears within 30 s of
        // looper time, then "o_o".
        assertTrue(screen.runUntil(30_000) { "-_-" in texts() })
        assertTrue(screen.runUntil { "o_o" in texts() })
        up(port)
        assertTrue(screen.tap("повторить"))
        assertTrue(showsAUserCode())
        assertTrue("введи код\nна app.devicelogin.example" in screen.texts())
    }

    @Test fun anAsleepOfflineNodeShowsTheBrokenFace() {
        up()
        MoodStore(app).nodeId = "vega"
        signIn()
        assertTrue(screen.runUntil { "o_O" in texts() })
        assertTrue("машина спит" in screen.texts())
    }

    @Test fun signOutStartsANewSignIn() {
        up()
        signIn()
        viewModel.signOut()
        assertTrue(showsAUserCode())
        assertNull(MoodStore(app).nodeId)
        // A fresh Cloud also sees no session, so sign-out clears the stored session and not just
        // the live client.
        assertFalse(runBlocking { Cloud(app).signedIn() })
    }
}

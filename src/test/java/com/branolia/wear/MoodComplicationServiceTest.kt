/*
 * Checks that MoodComplicationService answers from the mood and pending count that MoodStore
 * saved, for short text, ranged value, an unsupported type and the preview. It also checks that
 * MoodStore broadcasts an update-all request only when what it stores changes.
 */
package com.branolia.wear

import android.content.res.Resources
import androidx.wear.watchface.complications.data.ComplicationText
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.branolia.kit.Mood
import com.branolia.wear.complication.MoodComplicationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MoodComplicationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(MoodComplicationService::class.java)

    /**
     * Resolves the complication text with system resources at the current instant.
     */
    private fun ComplicationText.read() = getTextAt(Resources.getSystem(), Instant.now()).toString()

    private fun ask(type: ComplicationType) = runBlocking { service.onComplicationRequest(ComplicationRequest(1, type, false)) }

    /**
     * Counts broadcast intents whose action ends in ACTION_REQUEST_UPDATE_ALL.
     */
    private fun updateRequests() = shadowOf(app).broadcastIntents.count { it.action?.endsWith("ACTION_REQUEST_UPDATE_ALL") == true }

    @Test fun answersFromTheStoredMood() {
        MoodStore(app).update(Mood.WAITING, 3)
        val short = ask(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        assertEquals("ждёт 3", short.text.read())
        assertEquals("LOG: ждёт 3", short.contentDescription!!.read())
        val ranged = ask(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        // WAITING reads as 1 on a scale from 0 to 2, matching its position among CALM, WAITING and
        // BROKEN.
        assertEquals(listOf(1f, 0f, 2f), listOf(ranged.value, ranged.min, ranged.max))
        assertEquals("ждёт 3", ranged.text!!.read())
        // LONG_TEXT is not served, so the request gives null.
        assertNull(ask(ComplicationType.LONG_TEXT))
        // The preview shows fixed text, not the stored mood.
        assertEquals("ждёт апрува", (service.getPreviewData(ComplicationType.SHORT_TEXT) as ShortTextComplicationData).text.read())
        MoodStore(app).update(Mood.BROKEN, 0)
        assertEquals("сломалось", (ask(ComplicationType.SHORT_TEXT) as ShortTextComplicationData).text.read())
    }

    @Test fun storeAsksForAnUpdateOnlyWhenMoodOrPendingChanged() {
        val store = MoodStore(app)
        store.update(Mood.WAITING, 2)
        assertEquals(1, updateRequests())
        // Repeating the same mood and count sends no broadcast.
        store.update(Mood.WAITING, 2)
        assertEquals(1, updateRequests())
        store.update(Mood.WAITING, 3)
        store.update(Mood.BROKEN, 3)
        // Changing the count and then the mood adds one broadcast each, 1 + 2 = 3.
        assertEquals(3, updateRequests())
    }
}

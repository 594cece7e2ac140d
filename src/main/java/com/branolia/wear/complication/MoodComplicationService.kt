/*
 * Builds the watch complications for the current LOG mood. Each request reads the mood and pending
 * count from a fresh MoodStore, and the preview uses fixed sample values. Both paths go through
 * one private builder that picks a label, then wraps it as ranged-value or short-text data.
 */
package com.branolia.wear.complication

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService

import com.branolia.kit.Mood
import com.branolia.wear.MoodStore

/**
 * Exposes the LOG mood stored in [MoodStore] as ranged-value and short-text complications.
 */
class MoodComplicationService : SuspendingComplicationDataSourceService() {
    /**
     * The preview uses WAITING with a pending count of 1, so it shows the fixed waiting label
     * rather than a count.
     */
    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        complication(type, Mood.WAITING, 1)

    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        // The store is created on every request, so each update reflects whatever mood and pending
        // values it holds at that moment.
        val store = MoodStore(this)
        return complication(request.complicationType, store.mood, store.pending)
    }

    private fun complication(type: ComplicationType, mood: Mood, pending: Int): ComplicationData? {
        val label = when (mood) {
            Mood.CALM -> "спокоен"
            // The count appears only when more than one item is pending; for example, 3 gives
            // "ждёт 3", while 0 or 1 fall back to the fixed label.
            Mood.WAITING -> if (pending > 1) "ждёт $pending" else "ждёт апрува"
            Mood.BROKEN -> "сломалось"
        }
        // This prefixed text is passed as the content description, not as the visible text.
        val title = PlainComplicationText.Builder("LOG: $label").build()
        return when (type) {
            // The value is the mood's code, on a scale from 0 to the last entry index; with the
            // three moods matched above, the maximum is 2.
            ComplicationType.RANGED_VALUE ->
                RangedValueComplicationData.Builder(mood.code.toFloat(), 0f, (Mood.entries.size - 1).toFloat(), title)
                    .setText(PlainComplicationText.Builder(label).build())
                    .build()
            // Any complication type other than these two gets null, meaning no data.
            ComplicationType.SHORT_TEXT ->
                ShortTextComplicationData.Builder(PlainComplicationText.Builder(label).build(), title)
                    .build()
            else -> null
        }
    }
}

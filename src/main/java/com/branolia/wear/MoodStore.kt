package com.branolia.wear

import android.content.ComponentName
import android.content.Context
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.branolia.kit.Mood
import com.branolia.wear.complication.MoodComplicationService

private const val PREFS = "branolia.state"

private const val KEY_MOOD = "mood"

private const val KEY_PENDING = "pending"

private const val KEY_NODE = "node"

private const val KEY_NODE_NAME = "nodeName"

/**
 * Persists the last known mood, the pending count and the selected node in
 * shared preferences, and refreshes the mood complications when they change.
 */
class MoodStore(context: Context) {

    /**
     * Holds the application context rather than the caller's, so a long-lived store does not keep
     * an activity alive.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var mood: Mood
        get() = Mood.fromCode(prefs.getInt(KEY_MOOD, Mood.CALM.code))
        /**
         * Only update() writes mood and pending, so every change goes through its comparison.
         */
        private set(value) = prefs.edit().putInt(KEY_MOOD, value.code).apply()

    var pending: Int
        get() = prefs.getInt(KEY_PENDING, 0)
        private set(value) = prefs.edit().putInt(KEY_PENDING, value).apply()

    /**
     * Setting null removes the key, so the getter returns null again.
     */
    var nodeId: String?
        get() = prefs.getString(KEY_NODE, null)
        set(value) = prefs.edit().putString(KEY_NODE, value).apply()

    var nodeName: String?
        get() = prefs.getString(KEY_NODE_NAME, null)
        set(value) = prefs.edit().putString(KEY_NODE_NAME, value).apply()

    /** Stores the state. Wakes the complications only when it changed what they show. */
    fun update(mood: Mood, pending: Int) {
        // Compare before the setters run. Afterwards both sides are equal and no refresh would
        // fire.
        val changed = mood != this.mood || pending != this.pending
        this.mood = mood
        this.pending = pending
        if (changed) requestComplicationUpdate()
    }

    private fun requestComplicationUpdate() {
        // A failed update request is swallowed, and the stored state stays written.
        runCatching {
            ComplicationDataSourceUpdateRequester
                .create(app, ComponentName(app, MoodComplicationService::class.java))
                .requestUpdateAll()
        }
    }

    /** Clears all stored state. */
    fun forget() = prefs.edit().clear().apply()
}

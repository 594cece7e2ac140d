@file:JvmName("MoodKt")

package com.branolia.kit

// A pending approval outranks everything; otherwise a broken state reads as broken, else calm.
public fun mood(pendingApprovals: Int, broken: Boolean): Mood = when {
    pendingApprovals > 0 -> Mood.WAITING
    // Broken shows only when nothing is pending, e.g. mood(1, true) is WAITING.
    broken -> Mood.BROKEN
    else -> Mood.CALM
}

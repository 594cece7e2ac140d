package com.branolia.kit

// The code is 0 calm, 1 waiting, 2 broken; `face` is the pose mapped from that state.
public enum class Mood(public val code: Int) {
    CALM(0), WAITING(1), BROKEN(2);

    public val face: LogFace get() = when (this) {
        CALM -> LogFace.CALM
        WAITING -> LogFace.POINT
        BROKEN -> LogFace.PUZZLED
    }

    public companion object {
        /**
         * Unknown codes, e.g. 7 or -1, fall back to CALM rather than failing.
         */
        public fun fromCode(code: Int): Mood = entries.firstOrNull { it.code == code } ?: CALM
    }
}

// A pending approval outranks everything; otherwise a broken state reads as broken, else calm.
public fun mood(pendingApprovals: Int, broken: Boolean): Mood = when {
    pendingApprovals > 0 -> Mood.WAITING
    // Broken shows only when nothing is pending, e.g. mood(1, true) is WAITING.
    broken -> Mood.BROKEN
    else -> Mood.CALM
}

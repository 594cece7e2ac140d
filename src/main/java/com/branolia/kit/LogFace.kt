package com.branolia.kit

/**
 * Renaming a constant changes its id, e.g. SEARCH gives "search".
 */
public enum class LogFace {
    CALM, TALK, THINK, SEARCH, ACT, WAIT, HAPPY, PUZZLED, POINT, WINK, SLEEP, SAD;

    // Stable string key derived from the name.
    public val id: String get() = name.lowercase()
}

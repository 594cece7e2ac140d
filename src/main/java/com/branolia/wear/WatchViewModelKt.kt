package com.branolia.wear

/**
 * 3 s between polls, a sixth of the 20 s POLL_MS below.
 */
internal const val HANDOFF_POLL_MS = 3_000L

internal const val POLL_MS = 20_000L

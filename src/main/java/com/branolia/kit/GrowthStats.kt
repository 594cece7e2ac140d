package com.branolia.kit

// Growth metrics.
public data class GrowthStats(
    val talks: Int = 0,
    val sharedTopics: Int = 0,
    val nodes: Int = 0,
    val contexts: Int = 0,
    val channels: Int = 0,
    val streak: Int = 0,
)

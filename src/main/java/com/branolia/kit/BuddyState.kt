/*
 * Immutable snapshot of the buddy's energy, health and growth stage, read by face() to pick an
 * expression.
 */
package com.branolia.kit

/**
 * The defaults give a fresh buddy with full energy and health at SEED; face() shows SLEEP once
 * energy reaches zero.
 */
data class BuddyState(
    val energy: Int = 100,   // 0..100
    val health: Int = 100,   // 0..100
    val stage: Stage = Stage.SEED,
)

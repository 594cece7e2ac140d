package com.branolia.kit

import kotlin.math.floor
import kotlin.math.pow

/** @property at when the eyes close, ms from schedule start @property ms how long they stay shut */
data class Blink(val at: Int, val ms: Int)

// Blink scheduling.
//
// Gaps between blinks are irregular and right-skewed: mostly short, with a
// long tail. Now and then a second, quick blink follows the first.
//
// This file is pure on purpose. It takes a seed and builds a schedule as
// plain data, and it sequences BLINKS rather than sampling intervals, so
// double-blinks can never overlap.

const val BLINK_GAP_MIN = 1900
const val BLINK_GAP_MAX = 6400
const val BLINK_MS = 110       // eyes shut
const val DOUBLE_GAP = 260     // delay from the first blink to the second
const val DOUBLE_CHANCE = 0.22

/** Exponent that pushes most gaps toward the short end, leaving a long tail. */
private const val SKEW = 1.7

/**
 * count must not be negative, since the ArrayList capacity throws on it; 0 gives an empty plan,
 * which never shuts the eyes.
 */
fun blinkSchedule(seed: Int, count: Int): List<Blink> {
    val r = PRNG(seed)
    val out = ArrayList<Blink>(count)
    var t = 0
    while (out.size < count) {
        // Skew the span, not the gap.
        val span = BLINK_GAP_MAX - BLINK_GAP_MIN
        // With a draw of 0.5, 0.5^1.7 ≈ 0.31, so the gap is about 1900 + 4500 × 0.31 ≈ 3286 ms.
        t += jsRound(BLINK_GAP_MIN + span * r.next().pow(SKEW))
        out.add(Blink(at = t, ms = jsRound(r.next() * 40) + BLINK_MS))
        // The size check stops a double-blink from pushing the plan past count. Draws happen in a
        // fixed order, so one seed always gives one plan.
        if (r.next() < DOUBLE_CHANCE && out.size < count) {
            // The second blink starts 260–380 ms after the first, and the first stays shut under
            // 151 ms for draws below 1, so the two never overlap.
            t += jsRound(r.next() * 120) + DOUBLE_GAP
            out.add(Blink(at = t, ms = BLINK_MS))
        }
    }
    return out
}

/** Rounds half up, like JavaScript's Math.round. */
private fun jsRound(value: Double): Int = floor(value + 0.5).toInt()

/** Total length of a schedule — how often the pattern restarts. */
fun schedulePeriod(plan: List<Blink>): Int =
    plan.lastOrNull()?.let { it.at + it.ms } ?: 0

/** Is the face's eyes shut at t (ms since pose start)? */
fun eyesShutAt(plan: List<Blink>, t: Int): Boolean {
    val period = schedulePeriod(plan)
    if (period <= 0 || t < 0) return false
    // Negative t was rejected above because Kotlin's % keeps the dividend's sign.
    val phase = t % period
    // Binary search for the last blink that started at or before phase.
    var lo = 0
    var hi = plan.size - 1
    var found = -1
    while (lo <= hi) {
        val mid = (lo + hi) / 2
        // This works only because at strictly increases through the plan.
        if (plan[mid].at <= phase) {
            found = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    if (found < 0) return false
    val b = plan[found]
    return phase < b.at + b.ms
}

/*
 * Immutable value holding two strings, a blink flag, an integer hold, plus optional flags and
 * badge.
 */
package com.branolia.kit

public data class FaceSpec(
    val open: String,
    val shut: String,
    val blinks: Boolean,
    val hold: Int,
    val arm: Boolean = false,
    val zzz: Boolean = false,
    val badge: String? = null,
)

package com.branolia.kit

// mulberry32 — a tiny deterministic generator returning values in [0, 1).
internal class PRNG(seed: Int) {
    private var state: Int = seed
    fun next(): Double {
        // Int addition wraps on overflow, giving the 32-bit arithmetic the mixing relies on.
        state += 0x6D2B79F5
        var t = state
        t = (t xor (t ushr 15)) * (t or 1)
        t = t xor (t + ((t xor (t ushr 7)) * (t or 61)))
        val u = t xor (t ushr 14)
        // Bits are read as unsigned, then divided by 2^32, so results land in [0, 1).
        return u.toUInt().toDouble() / 4294967296.0
    }
}

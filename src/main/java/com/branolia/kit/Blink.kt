package com.branolia.kit

/** @property at when the eyes close, ms from schedule start @property ms how long they stay shut */
data class Blink(val at: Int, val ms: Int)

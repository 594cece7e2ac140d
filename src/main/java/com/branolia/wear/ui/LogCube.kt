/*
 * Draws LOG as a rounded yellow square showing a glyph that changes over time. A coroutine clock
 * updates an elapsed-milliseconds state about every 80 ms. Each update triggers a recomposition
 * that asks the face for its glyph at that moment, using a blink schedule built from the seed.
 */
package com.branolia.wear.ui

import android.os.SystemClock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material3.Text

import com.branolia.kit.LogFace
import com.branolia.kit.blinkSchedule
import com.branolia.kit.glyph

import kotlinx.coroutines.delay

/**
 * At 80 ms per frame, the clock ticks about 12.5 times a second, and each tick can recompose the
 * cube.
 */
private const val FRAME_MS = 80L

val LOG_YELLOW = Color(0xFFF2BB25)

val LOG_INK = Color(0xFF442600)

/**
 * LOG drawn as a yellow rounded cube showing the glyph for [face], blinking on a
 * schedule derived from [seed].
 */
@Composable
fun LogCube(
    face: LogFace,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    seed: Int = 1,
) {
    // The schedule is rebuilt only when the seed changes, not on every frame.
    val schedule = remember(seed) { blinkSchedule(seed, 64) }
    var elapsedMs by remember { mutableIntStateOf(0) }

    // One clock drives the blink; it only ever re-draws a glyph.
    LaunchedEffect(seed) {
        // Keying the effect on the seed restarts the loop when the seed changes, so elapsed time
        // starts again from zero. The loop stops when the cube leaves the composition.
        val start = SystemClock.elapsedRealtime()
        while (true) {
            elapsedMs = (SystemClock.elapsedRealtime() - start).toInt()
            delay(FRAME_MS)
        }
    }

    val glyph = face.glyph(elapsedMs, schedule)
    // The glyph size scales with the cube: at 96 dp it is 28.8 sp for HAPPY and 34.56 sp for other
    // faces.
    val ratio = if (face == LogFace.HAPPY) 0.30f else 0.36f
    // The integer argument to RoundedCornerShape is a percentage of the size, so the corners scale
    // with the cube.
    Box(
        modifier = modifier.size(size).background(LOG_YELLOW, RoundedCornerShape(26)),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = LOG_INK, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                fontSize = (size.value * ratio).sp, textAlign = TextAlign.Center)
    }
}

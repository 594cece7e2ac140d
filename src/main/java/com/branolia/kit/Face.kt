package com.branolia.kit

// Face glyph configs.
//
// Each face is TWO glyphs — open and shut — so blinking is just a matter of
// picking one; the glyph is data.
//
// Conventions:
//   ^   happy eye                 o   wide / alert
//   _   flat / calm eye           •   pinpoint eye
//   ●   searching eye             ◕   big alert eye
//   ◐   thinking eye              -   closed eye
//   o_O puzzled                   \^o^/   happy
//   T_T sad

val FACES: Map<LogFace, FaceSpec> = mapOf(
    LogFace.CALM     to FaceSpec("^_^", "-_-", true,  0),
    LogFace.TALK     to FaceSpec("^o^", "-o-", true,  0),
    LogFace.THINK    to FaceSpec("◐_◐", "-_-", true,  0),
    LogFace.SEARCH   to FaceSpec("●_●", "-_-", true,  0),
    LogFace.ACT      to FaceSpec("•_•", "-_-", true,  0),
    LogFace.WAIT     to FaceSpec("◕_◕", "-_-", true,  0, badge = "?"),
    LogFace.HAPPY    to FaceSpec("\\^o^/", "\\-o-/", true, 1500),
    LogFace.PUZZLED  to FaceSpec("o_O", "-_-", true,  1800),
    LogFace.POINT    to FaceSpec("o_o", "-_-", true,  0, arm = true),
    LogFace.WINK     to FaceSpec("^_-", "^_-", false, 900),
    LogFace.SLEEP    to FaceSpec("-_-", "-_-", false, 0, zzz = true),
    LogFace.SAD      to FaceSpec("T_T", "T_T", false, 2000),
)

/**
 * getValue throws for any LogFace missing from FACES, so every face needs an entry.
 */
val LogFace.spec: FaceSpec get() = FACES.getValue(this)

/** Expression events decay back to CALM after `hold`; the rest hold forever. */
val LogFace.isTransient: Boolean get() = spec.hold > 0

/**
 * The glyph to draw at [t] ms: the shut glyph during a scheduled blink if this
 * face blinks, otherwise the open one.
 */
fun LogFace.glyph(t: Int, plan: List<Blink>): String {
    val s = spec
    // Faces with blinks false always return open, even during a scheduled blink. Negative t or an
    // empty plan also gives open.
    if (s.blinks && eyesShutAt(plan, t)) return s.shut
    return s.open
}

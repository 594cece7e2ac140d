package com.branolia.kit

/** How long without an interaction before the face settles into sleep. */
const val SLEEP_AFTER_MS = 75 * 1000

/** The growth stage reached for the given stats. */
fun growth(s: GrowthStats): Stage {
    // PLANET needs contexts, channels and nodes together; SYSTEM is reachable only from here.
    if (s.contexts >= 3 && s.channels >= 1 && s.nodes >= 1) {
        if (s.sharedTopics >= 3 && s.talks >= 40) return Stage.SYSTEM
        return Stage.PLANET
    }
    if (s.nodes >= 1) return Stage.SATELLITE
    if (s.sharedTopics >= 1) return Stage.CUBE
    if (s.talks >= 1) return Stage.CUBE
    return Stage.SEED
}

/**
 * What the buddy looks like right now.
 *
 * The decisions are small and explicit; the only interesting one is IDLE,
 * and it decays in a specific order — mood, then absence, then energy.
 */
fun face(
    state: BuddyState,
    activity: Activity = Activity.IDLE,
    idleMs: Int = 0,
): LogFace {
    // This comes before activity, so even SPEAKING shows SLEEP at zero energy.
    if (state.energy <= 0) return LogFace.SLEEP     // out of battery outranks everything

    return when (activity) {
        Activity.THINKING -> LogFace.THINK
        Activity.SPEAKING -> LogFace.TALK
        Activity.LISTENING -> LogFace.POINT
        Activity.DELIGHTED -> LogFace.HAPPY
        Activity.CONFUSED -> LogFace.PUZZLED
        Activity.IDLE -> when {
            // Order matters: low health beats long idleness, so a face below 40 health never dozes
            // off. Low energy shows only before SLEEP_AFTER_MS.
            state.health < 40 -> LogFace.PUZZLED               // feeling off
            idleMs >= SLEEP_AFTER_MS -> LogFace.SLEEP          // been a while
            state.energy < 20 -> LogFace.PUZZLED               // running down
            else -> LogFace.CALM                               // default: alive but unbothered
        }
    }
}

/*
 * Exercises the pure kit logic: the seeded blink plan and its period, when eyes count as shut,
 * which glyph a face draws, how face, growth stage and mood follow from state, and how inbox JSON
 * turns into notices. JUnit builds a new instance for each test, so every test gets its own plan
 * from seed 7 with 64 blinks, and the first test shows that the same seed and count give an equal
 * list.
 */
package com.branolia.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KitTest {
    private val plan = blinkSchedule(7, 64)

    @Test fun blinkPlanIsFixedBySeedAndKeepsItsCount() {
        assertEquals(plan, blinkSchedule(7, 64))
        assertEquals(64, plan.size)
        assertEquals(0, blinkSchedule(7, 0).size)
        // The period ends where the last blink ends, so a last blink at 5000 lasting 150 gives
        // 5150, and an empty plan gives 0.
        assertEquals(plan.last().at + plan.last().ms, schedulePeriod(plan))
        assertEquals(0, schedulePeriod(emptyList()))
        // Blinks must be strictly apart: a blink that ends exactly where the next starts (a.at +
        // a.ms == b.at) fails this.
        plan.zipWithNext().forEach { (a, b) -> assertTrue("$a overlaps $b", a.at + a.ms < b.at) }
    }

    @Test fun eyesShutOnlyInsideABlink() {
        val period = schedulePeriod(plan)
        // Every millisecond of one period is checked against a brute-force rule: shut from at
        // inclusive to at + ms exclusive.
        for (t in 0 until period) {
            assertEquals("t=$t", plan.any { t >= it.at && t < it.at + it.ms }, eyesShutAt(plan, t))
        }
        // The same answer one period later means the plan repeats with that period.
        assertEquals(eyesShutAt(plan, plan[3].at), eyesShutAt(plan, plan[3].at + period))
        // A time as far before zero as the first blink is after it must read as open.
        assertFalse(eyesShutAt(plan, -plan[0].at))
        assertFalse(eyesShutAt(emptyList(), 5))
    }

    @Test fun glyphShowsTheShutGlyphOnlyForABlinkingFace() {
        val shut = plan[0].at
        assertEquals("-_-", LogFace.CALM.glyph(shut, plan))
        // One millisecond before the first blink, CALM draws its open glyph again.
        assertEquals("^_^", LogFace.CALM.glyph(shut - 1, plan))
        // Faces whose spec has blinks false draw their open glyph even in the middle of a blink.
        LogFace.entries.filter { !it.spec.blinks }.forEach { assertEquals(it.spec.open, it.glyph(shut, plan)) }
        assertEquals("?", LogFace.WAIT.spec.badge)
        assertTrue(LogFace.POINT.spec.arm && LogFace.SLEEP.spec.zzz)
        // isTransient follows hold: HAPPY holds 1500 ms, while CALM's 0 makes it permanent.
        assertTrue(LogFace.HAPPY.isTransient)
        assertFalse(LogFace.CALM.isTransient)
        assertEquals("search", LogFace.SEARCH.id)
    }

    /**
     * These cases set the bounds: energy 0 gives SLEEP even while speaking, and an activity
     * outranks low health. Health 39 gives PUZZLED even when idle long enough to sleep, energy 5
     * with that idleness gives SLEEP, and energy 19 gives PUZZLED when idleness is one ms short.
     * Energy 20 with health 40 is CALM.
     */
    @Test fun faceFollowsEnergyThenActivityThenHealthIdlenessAndEnergy() {
        assertEquals(LogFace.SLEEP, face(BuddyState(energy = 0), Activity.SPEAKING))
        assertEquals(LogFace.TALK, face(BuddyState(), Activity.SPEAKING))
        assertEquals(LogFace.THINK, face(BuddyState(health = 10), Activity.THINKING))
        assertEquals(LogFace.POINT, face(BuddyState(), Activity.LISTENING))
        assertEquals(LogFace.HAPPY, face(BuddyState(), Activity.DELIGHTED))
        assertEquals(LogFace.PUZZLED, face(BuddyState(), Activity.CONFUSED))
        assertEquals(LogFace.PUZZLED, face(BuddyState(health = 39), idleMs = SLEEP_AFTER_MS))
        assertEquals(LogFace.SLEEP, face(BuddyState(energy = 5), idleMs = SLEEP_AFTER_MS))
        assertEquals(LogFace.PUZZLED, face(BuddyState(energy = 19), idleMs = SLEEP_AFTER_MS - 1))
        assertEquals(LogFace.CALM, face(BuddyState(energy = 20, health = 40)))
    }

    @Test fun growthStages() {
        // Either one talk or one shared topic reaches CUBE. A node plus three contexts, or a node
        // plus three shared topics and 40 talks, reaches SATELLITE. A channel with 40 talks on top
        // gives PLANET, and three shared topics on top of that give SYSTEM.
        assertEquals(Stage.SEED, growth(GrowthStats()))
        assertEquals(Stage.CUBE, growth(GrowthStats(talks = 1)))
        assertEquals(Stage.CUBE, growth(GrowthStats(sharedTopics = 1)))
        assertEquals(Stage.SATELLITE, growth(GrowthStats(nodes = 1, sharedTopics = 3, talks = 40)))
        assertEquals(Stage.SATELLITE, growth(GrowthStats(nodes = 1, contexts = 3)))
        assertEquals(Stage.PLANET, growth(GrowthStats(nodes = 1, contexts = 3, channels = 1, talks = 40)))
        assertEquals(Stage.SYSTEM, growth(GrowthStats(nodes = 1, contexts = 3, channels = 1, sharedTopics = 3, talks = 40)))
        assertEquals("Спутник", Stage.SATELLITE.title)
        assertEquals("звено агентов и длинная речь", Stage.SYSTEM.unlocked)
    }

    @Test fun moodPutsPendingBeforeBrokenAndFallsBackToCalm() {
        // A pending count above zero wins over the failure flag, so mood(1, true) is WAITING, and
        // the flag alone gives BROKEN.
        assertEquals(Mood.WAITING, mood(1, true))
        assertEquals(Mood.BROKEN, mood(0, true))
        assertEquals(Mood.CALM, mood(0, false))
        assertEquals(Mood.BROKEN, Mood.fromCode(2))
        // Codes outside the known range, such as 7 or -1, fall back to CALM rather than throwing.
        assertEquals(Mood.CALM, Mood.fromCode(7))
        assertEquals(Mood.CALM, Mood.fromCode(-1))
        assertEquals(listOf(LogFace.CALM, LogFace.POINT, LogFace.PUZZLED), Mood.entries.map { it.face })
    }

    @Test fun inboxParsesNotices() {
        val notices = InboxParser.parse(
            """{"notifications":[
              {"id":"1","kind":"missed-call","title":"Аня","body":"b","href":"/c","createdAt":5,"readAt":9},
              {"id":"2","title":"t","createdAt":"12","readAt":null},
              {"id":3,"title":"numeric id"},{"id":"4"},{"title":"no id"},7,
              {"id":"5","kind":"alert","title":"x"}]}""")
        // Only entries with a string id and a title survive: the numeric id 3, the title-less "4",
        // the id-less entry and the bare 7 are dropped.
        assertEquals(listOf("1", "2", "5"), notices.map { it.id })
        // A missing kind becomes "message", a missing body or href becomes empty, the string "12"
        // becomes 12.0, and a null readAt stays null.
        assertEquals(Notice("2", "message", "t", "", "", 12.0, null), notices[1])
        // Only notice 1 has a readAt, so 2 and 5 count as unread.
        assertEquals(2, InboxParser.unread(notices))
        // Kinds the parser does not know, such as "alert", are shown upper-cased.
        assertEquals(listOf("ПРОПУЩЕННЫЙ", "СООБЩЕНИЕ", "ALERT"), notices.map { it.label })
        assertEquals("ПУБЛИКАЦИЯ", notices[0].copy(kind = "channel-post").label)
        // Malformed text or the wrong JSON shape gives an empty list instead of throwing.
        listOf("not json", "[]", """{"notifications":{}}""", "{}").forEach { assertEquals(emptyList<Notice>(), InboxParser.parse(it)) }
    }
}

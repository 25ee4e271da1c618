/*
 * Feeds hand-placed detection boxes to Assemble.assemble against one level staff and checks the
 * chords it builds and what it leaves unmatched. Each test takes the first chord as the leftmost
 * one.
 */
package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Staff lines at y 100..140, space 10. */
class AssembleTest {
    private val st = Scores.flatStaff()

    @Test
    fun pairsHeadsWithStemsAndBindsFlagsDotsAndAccidentals() {
        // Stem s1 runs from y 70 down into head h1 (120..130) with the flag at its top, so the
        // chord points up; the sharp lies left of the head and the dot right of it.
        val asm = Assemble.assemble(listOf(st), listOf(
            Detection("notehead_filled", 100f, 120f, 112f, 130f, detId = "h1"),
            Detection("stem", 111f, 70f, 113f, 125f, detId = "s1"),
            Detection("beam_flag", 113f, 70f, 121f, 85f),
            Detection("dot", 119f, 123f, 123f, 127f),
            Detection("accidental_sharp", 84f, 118f, 92f, 132f),
            Detection("notehead_open", 200f, 100f, 212f, 110f),
            Detection("stem", 200f, 105f, 202f, 160f),
        ))
        val (eighth, half) = asm.chords
        // A dotted flagged head: an eighth of 240 ticks lengthened by half to 360, one beam level
        // from the flag, alter 1 from the sharp.
        assertEquals(listOf("eighth", "360", "up", "1", "1"), listOf(eighth.durationType, "${eighth.durationTicks}",
            eighth.stem!!.direction, "${eighth.beamLevels}", "${eighth.heads.single().accidentalAlter}"))
        assertEquals(listOf("h1", "s1"), eighth.sourceIds)
        // The open head's stem starts at its middle and runs down to 160, so the chord is a
        // 960-tick half pointing down.
        assertEquals(listOf("half", "960", "down"), listOf(half.durationType, "${half.durationTicks}", half.stem!!.direction))
        assertTrue(asm.unmatched.isEmpty())
    }

    @Test
    fun groupsStemlessHeadsAndReportsOrphans() {
        // Two stemless filled heads overlapping in x, a lone open head, a stem with no head, and a
        // head at y 900 far below the staff.
        val asm = Assemble.assemble(listOf(st), listOf(
            Detection("notehead_filled", 294f, 110f, 306f, 120f, 0.9f),
            Detection("notehead_filled", 298f, 130f, 310f, 140f, 0.9f),
            Detection("notehead_open", 494f, 100f, 506f, 110f),
            Detection("stem", 700f, 60f, 702f, 110f),
            Detection("notehead_filled", 800f, 900f, 812f, 910f),
        ))
        val (chord, whole) = asm.chords
        assertEquals(2, chord.heads.size)
        assertEquals("quarter", chord.durationType)
        assertEquals(listOf("filled_without_stem_quarter_assumed"), chord.warnings)
        // Both heads are 0.9, yet the assumed quarter brings the chord down to 0.55.
        assertEquals(0.55f, chord.confidence)
        assertEquals("whole" to 1920, whole.durationType to whole.durationTicks)
        // Neither the far-off head nor the headless stem becomes a chord.
        assertEquals(listOf("no_staff", "orphan_stem"), asm.unmatched.map { it.reason })
    }

    @Test
    fun aDownStemChordPointsDown() {
        // the stem starts at the top head and runs on below the lowest one
        val asm = Assemble.assemble(listOf(st), listOf(
            Detection("notehead_filled", 300f, 100f, 312f, 110f),
            Detection("notehead_filled", 300f, 110f, 312f, 120f),
            Detection("notehead_filled", 300f, 120f, 312f, 130f),
            Detection("stem", 300f, 105f, 302f, 160f),
        ))
        val chord = asm.chords.single()
        assertEquals(3, chord.heads.size)
        assertEquals("down", chord.stem!!.direction)
    }
}

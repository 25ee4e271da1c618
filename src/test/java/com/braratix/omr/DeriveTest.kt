/*
 * Runs Assemble and then Derive on one staff and checks the pitches, onsets, durations, meter and
 * measures of the resulting score. Ticks run 480 to the quarter, as the onsets 0, 480, 960 show.
 */
package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Staff lines at y 100..140, space 10, treble: the top line is F5, the bottom line E4. */
class DeriveTest {
    /**
     * A filled head 12 wide and 10 tall centred on (x, y), so y picks the line or space directly.
     */
    private fun head(x: Float, y: Float) = Detection("notehead_filled", x - 6, y - 5, x + 6, y + 5)

    private fun derive(st: Staff, dets: List<Detection>) = Derive.derive(listOf(st), Assemble.assemble(listOf(st), dets), dets, null)

    @Test
    fun infersTheMeterFromTheFirstMeasureAndFillsWholeRestMeasures() {
        val st = Scores.flatStaff(edges = listOf(0f, 500f, 1000f))
        // Three quarters fill the first measure (x 0..500) with 3 × 480 = 1440 ticks, giving 3/4;
        // the whole rest in the second measure then takes the same 1440.
        val score = derive(st, listOf(head(100f, 140f), head(200f, 130f), head(300f, 120f), Detection("rest_whole", 690f, 110f, 710f, 115f)))
        assertEquals(3 to 4, score.timeSig)
        assertEquals("inferred", score.meta["time_source"])
        // y 140 is the bottom line E4, 130 the next line G4, 120 the middle line B4; the rest has
        // no pitch.
        assertEquals(listOf("E4", "G4", "B4", null), score.notes.map { it.pitch })
        assertEquals(listOf(0, 480, 960, 1440), score.notes.map { it.onsetTick })
        assertEquals(1440, score.notes.last().durationTicks)
        assertEquals(listOf(true, true), score.measures.map { it.valid })
        assertEquals(listOf(0, 1440), score.measures.map { it.startTick })
    }

    @Test
    fun fitsFlaggedDurationsToAFullMeasure() {
        val dets = mutableListOf(head(100f, 125f), head(200f, 125f))
        for ((i, x) in listOf(300f, 400f, 500f, 600f).withIndex()) {
            dets += head(x, 125f)
            dets += Detection("stem", x + 5, 70f, x + 7, 125f)
            // The first flag box is taller than the other three.
            dets += Detection("beam_flag", x + 7, if (i == 0) 60f else 70f, x + 15, if (i == 0) 100f else 85f)
        }
        val score = derive(Scores.flatStaff(), dets)
        assertEquals(4 to 4, score.timeSig)
        assertEquals("inferred_duration_fit", score.meta["time_source"])
        // Two quarters and four eighths make 480 + 480 + 4 × 240 = 1920, one full 4/4 measure.
        assertEquals(listOf(480, 480, 240, 240, 240, 240), score.notes.map { it.durationTicks })
        assertTrue(score.measures.single().valid)
    }

    @Test
    fun keepsAnAccidentalForTheMeasureAndMergesTies() {
        // Only the first F5 head has a sharp; the second, on the same line in the same measure,
        // has none, and the slur joins them.
        val score = derive(Scores.flatStaff(), listOf(
            head(100f, 100f), Detection("accidental_sharp", 84f, 93f, 92f, 107f),
            head(300f, 100f), Detection("slur", 100f, 80f, 300f, 90f),
        ))
        val note = score.notes.single()
        // The tie merges the two quarters into one note of 960 ticks.
        assertEquals("F#5" to 960, note.pitch to note.durationTicks)
        assertEquals("start", note.tie)
        assertEquals(true, (score.meta["ties"] as List<*>).filterIsInstance<Map<*, *>>().single()["merged"])
    }
}

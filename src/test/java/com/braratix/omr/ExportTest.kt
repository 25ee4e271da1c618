/*
 * Builds a Score by hand and checks the MusicXML from Export.musicXml: the order of chord notes in
 * the first measure, forward gaps in the second, and a single time element across two staves.
 */
package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Test

class ExportTest {
    private fun note(id: String, step: String, y: Float, onset: Int, ticks: Int, chord: String, alter: Int = 0) =
        NoteEvent(id, "S0", pitch = step, step = step, octave = 4, alter = alter, onsetTick = onset, durationTicks = ticks, chordId = chord, y = y)

    @Test
    fun writesChordsForwardsAndTheTimeOnce() {
        val score = Score(
            staves = mutableListOf(mapOf("id" to "S0"), mapOf("id" to "S1")),
            measures = mutableListOf(
                Measure("m0", 0, "S0", "SYS0", 0f, 500f, 0, 1920, 1920, noteIds = mutableListOf("n0", "n1")),
                Measure("m1", 1, "S0", "SYS0", 500f, 1000f, 1920, 3840, 1920, noteIds = mutableListOf("n2")),
                Measure("m2", 0, "S1", "SYS0", 0f, 1000f, 0, 1920, 1920),
            ),
            notes = mutableListOf(note("n0", "C", 100f, 0, 1920, "c0", 1), note("n1", "E", 140f, 0, 1920, "c0"), note("n2", "G", 130f, 2400, 480, "c1")),
        )
        val xml = Export.musicXml(score)
        val m1 = xml.substringAfter("<part id=\"PS0\">").substringBefore("<measure number=\"2\">")
        // n1 (E, y 140) is written before n0 (C, y 100), and only the C carries <chord/> together
        // with its alter 1.
        assertEquals(listOf("E", "C"), Regex("<step>(.)</step>").findAll(m1).map { it.groupValues[1] }.toList())
        assertEquals(1, Regex("<chord/><pitch><step>C</step><alter>1</alter>").findAll(m1).count())
        val m2 = xml.substringAfter("<measure number=\"2\">").substringBefore("</measure>")
        // n2 starts at 2400, 480 after its measure begins at 1920, and ends at 2880, 960 short of
        // 3840, so a forward is written on each side.
        assertEquals(listOf("480", "960"), Regex("<forward><duration>(\\d+)").findAll(m2).map { it.groupValues[1] }.toList())
        // Two parts, from S0 and S1, yet the time signature appears once.
        assertEquals(1, Regex("<time>").findAll(xml).count())
    }
}

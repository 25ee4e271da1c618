/*
 * Turns a Score into two outputs: nested maps for JSON, with coordinates rounded to two decimals
 * and confidences to four, and a MusicXML partwise string. musicXml writes one part per staves
 * entry, picks that staff's measures by staffId and passes each one to writeMeasureNotes.
 * writeMeasureNotes orders and groups the measure's notes and calls writeNote once per note. All
 * XML is appended to one StringBuilder, so element order follows call order.
 */
package com.braratix.omr

import kotlin.math.roundToInt

/**
 * Exports a Score as a neutral JSON map and as MusicXML 4.0 partwise.
 */
object Export {

    /**
     * time_sig becomes a two-element list, or null when the score has none, and staff_lines are
     * rounded row by row with r2.
     */
    fun toMap(score: Score): Map<String, Any?> = mapOf(
        "clef" to score.clef,
        "key_sig" to score.keySig,
        "time_sig" to score.timeSig?.let { listOf(it.first, it.second) },
        "staff_lines" to score.staffLines.map { row -> row.map { r2(it) } },
        "measures" to score.measures.map { measureMap(it) },
        "notes" to score.notes.map { noteMap(it) },
        "unmatched" to score.unmatched.map { unmatchedMap(it) },
        "staves" to score.staves,
        "meta" to score.meta,
    )

    private fun measureMap(m: Measure): Map<String, Any?> = mapOf(
        "id" to m.measureId,
        "index" to m.index,
        "staff_id" to m.staffId,
        "system_id" to m.systemId,
        "x0" to r2(m.x0),
        "x1" to r2(m.x1),
        "start_tick" to m.startTick,
        "end_tick" to m.endTick,
        "expected_ticks" to m.expectedTicks,
        "actual_ticks" to m.actualTicks,
        "valid" to m.valid,
        "confidence" to r4(m.confidence),
        "time_sig" to listOf(m.timeSig.first, m.timeSig.second),
        "clef" to m.clef,
        "note_ids" to m.noteIds.toList(),
    )

    private fun noteMap(n: NoteEvent): Map<String, Any?> {
        val base = linkedMapOf<String, Any?>(
            "id" to n.noteId,
            "onset_tick" to n.onsetTick,
            "duration_ticks" to n.durationTicks,
            "pitch" to n.pitch,
            "confidence" to r4(n.confidence),
            "kind" to n.kind,
            "staff_id" to n.staffId,
            "measure_index" to n.measureIndex,
            "duration_type" to n.durationType,
            "dots" to n.dots,
            "beam_levels" to n.beamLevels,
            "accidental" to n.accidental,
            "chord_id" to n.chordId,
            "chord_index" to n.chordIndex,
            "chord_size" to n.chordSize,
            "tie" to n.tie,
            "slur" to n.slur,
            "stem_direction" to n.stemDirection,
            "bbox" to n.bbox.map { r2(it) },
            "source_ids" to n.sourceIds,
        )
        // Optional fields are added only when set, so they come after the fixed keys in insertion
        // order, and a zero alter, empty warnings or null written_step or merged_into leave the
        // key out rather than writing null.
        n.writtenStep?.let { base["written_step"] = it }
        if (n.alter != 0) base["alter"] = n.alter
        if (n.warnings.isNotEmpty()) base["warnings"] = n.warnings.toList()
        n.mergedInto?.let { base["merged_into"] = it }
        return base
    }

    private fun unmatchedMap(u: Unmatched): Map<String, Any?> = mapOf(
        "cls" to u.cls,
        "bbox" to u.bbox.map { r2(it) },
        "confidence" to r4(u.confidence),
        "reason" to u.reason,
        "det_id" to u.detId,
    )

    /**
     * Rounds by scaling, rounding to the nearest Int and scaling back: 3.14159 becomes 314 and
     * then 3.14. r4 does the same with 10000, so 0.87654 becomes 0.8765.
     */
    private fun r2(v: Float): Float = (v * 100).roundToInt() / 100.0f
    private fun r4(v: Float): Float = (v * 10_000).roundToInt() / 10_000.0f

    // --- MusicXML ---

    private val CLEF_SIGN_XML = mapOf("treble" to ("G" to 2), "bass" to ("F" to 4), "alto" to ("C" to 3))
    /**
     * Each entry maps onto itself, so the map only filters: a durationType not listed gets no
     * <type> element.
     */
    private val TYPE_XML = mapOf("whole" to "whole", "half" to "half", "quarter" to "quarter",
        "eighth" to "eighth", "16th" to "16th", "32nd" to "32nd")

    /**
     * Ampersand goes first; replacing it later would turn the entities from the other replacements
     * into &amp;lt; and similar.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The part-list and the parts come from two passes over the same staves, so each score-part ID
     * matches its part ID, P followed by the staff id.
     */
    fun musicXml(score: Score): String {
        val sb = StringBuilder(8192)
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<score-partwise version=\"4.0\">\n  <identification>")
        sb.append("<encoding><software>Earland OMR</software></encoding></identification>\n  <part-list>\n")
        for (st in score.staves) {
            val sid = st["id"].toString()
            sb.append("    <score-part id=\"P").append(esc(sid)).append("\"><part-name>Staff ")
                .append(esc(sid)).append("</part-name></score-part>\n")
        }
        sb.append("  </part-list>\n")

        val byId = score.notes.associateBy { it.noteId }
        var partIdx = 0
        for (st in score.staves) {
            val sid = st["id"].toString()
            sb.append("  <part id=\"").append(esc("P$sid")).append("\">\n")
            // Measures are written in index order, and measure numbers are that zero-based index
            // plus one.
            val staffM = score.measures.filter { it.staffId == sid }.sortedBy { it.index }
            // Divisions and key go on the first measure only; time (first part only) and clef
            // are emitted again whenever they change.
            var lastTs: Pair<Int, Int>? = null
            var lastClef: String? = null
            for ((mi, m) in staffM.withIndex()) {
                sb.append("    <measure number=\"").append(m.index + 1).append("\">\n")
                val attr = StringBuilder()
                // Durations are written as raw ticks, so PPQ divisions declares PPQ ticks per
                // quarter note.
                if (mi == 0) attr.append("<divisions>").append(PPQ).append("</divisions><key><fifths>")
                    .append(score.keySig).append("</fifths></key>")
                // lastTs starts null in each part, so the first measure of part 0 always gets
                // <time>; later parts never get one.
                if (partIdx == 0 && lastTs != m.timeSig) {
                    lastTs = m.timeSig
                    attr.append("<time><beats>").append(m.timeSig.first).append("</beats><beat-type>")
                        .append(m.timeSig.second).append("</beat-type></time>")
                }
                if (lastClef != m.clef) {
                    lastClef = m.clef
                    val (sign, line) = CLEF_SIGN_XML[m.clef] ?: ("G" to 2)
                    attr.append("<clef><sign>").append(sign).append("</sign><line>").append(line)
                        .append("</line></clef>")
                }
                if (attr.isNotEmpty()) sb.append("      <attributes>").append(attr).append("</attributes>\n")
                writeMeasureNotes(sb, m, byId)
                sb.append("    </measure>\n")
            }
            sb.append("  </part>\n")
            partIdx++
        }
        sb.append("</score-partwise>\n")
        return sb.toString()
    }

    private fun writeMeasureNotes(
        sb: StringBuilder,
        m: Measure,
        notesById: Map<String, NoteEvent>,
    ) {
        // IDs with no matching note are dropped; among notes with the same onset, the one with the
        // larger y comes first.
        val notes = m.noteIds.mapNotNull { notesById[it] }
            .sortedWith(compareBy({ it.onsetTick }, { -it.y })) // by onset, then by descending y
        if (notes.isEmpty()) return
        // Notes of one chord form a group; every note after the first in a group carries <chord/>.
        val groups = notes.groupBy { if (it.kind == "note" && it.chordId != null) "c:${it.chordId}" else "e:${it.noteId}" }
        // cursor tracks how far the measure's content has advanced. A gap before a group is filled
        // with a <forward> of the difference: cursor 0 and a next onset of 960 writes a forward of
        // 960.
        var cursor = m.startTick
        // groupBy keeps first-appearance order, so groups follow the onset sort, and each group's
        // head is its earliest note with the largest y.
        for ((_, g) in groups) {
            val head = g[0]
            if (head.onsetTick > cursor) {
                sb.append("      <forward><duration>").append(head.onsetTick - cursor).append("</duration></forward>\n")
                cursor = head.onsetTick
            }
            for ((i, ev) in g.withIndex()) writeNote(sb, ev, chord = i > 0)
            // Only the head's duration advances the cursor, because chord members share the head's
            // onset; grace notes add nothing.
            if (head.kind != "grace") cursor += head.durationTicks
        }
        // Pads out the measure when the content falls short of its end tick: an end of 1920 with
        // the cursor at 1440 adds a forward of 480.
        if (m.endTick > cursor)
            sb.append("      <forward><duration>").append(m.endTick - cursor).append("</duration></forward>\n")
    }

    /** Emit one note. Ties are written both as <tie> and as <tied> under <notations>;
     *  slurs only under <notations>. */
    private fun writeNote(sb: StringBuilder, ev: NoteEvent, chord: Boolean) {
        sb.append("      <note>")
        if (chord) sb.append("<chord/>")
        if (ev.kind == "grace") sb.append("<grace/>")
        if (ev.kind == "rest") {
            sb.append("<rest/>")
        } else {
            // A missing step or octave is written as C and 4, so every non-rest note still gets a
            // complete pitch.
            sb.append("<pitch><step>").append(ev.step ?: "C").append("</step>")
            if (ev.alter != 0) sb.append("<alter>").append(ev.alter).append("</alter>")
            sb.append("<octave>").append(ev.octave ?: 4).append("</octave></pitch>")
        }
        // Grace notes get no duration, tie, type, dots, accidental or stem, but they still receive
        // notations below.
        if (ev.kind != "grace") {
            sb.append("<duration>").append(ev.durationTicks).append("</duration>")
            // Tie and slur values are tested by containment, so one value holding both start and
            // stop emits both elements, start first.
            ev.tie?.let { t ->
                if ("start" in t) sb.append("<tie type=\"start\"/>")
                if ("stop" in t) sb.append("<tie type=\"stop\"/>")
            }
            TYPE_XML[ev.durationType]?.let { sb.append("<type>").append(it).append("</type>") }
            // The dot count is clamped to 0..2, so 3 becomes 2 and a negative count writes none.
            repeat(ev.dots.coerceIn(0, 2)) { sb.append("<dot/>") }
            ev.accidental?.let { sb.append("<accidental>").append(esc(it)).append("</accidental>") }
            ev.stemDirection?.let { sb.append("<stem>").append(esc(it)).append("</stem>") }
        }
        // Collects tied and slur marks, and the <notations> element is written only if at least
        // one mark exists; slurs always use number 1.
        val notations = StringBuilder()
        ev.tie?.let { t ->
            if ("start" in t) notations.append("<tied type=\"start\"/>")
            if ("stop" in t) notations.append("<tied type=\"stop\"/>")
        }
        ev.slur?.let { s ->
            if ("start" in s) notations.append("<slur type=\"start\" number=\"1\"/>")
            if ("stop" in s) notations.append("<slur type=\"stop\" number=\"1\"/>")
        }
        if (notations.isNotEmpty()) sb.append("<notations>").append(notations).append("</notations>")
        sb.append("</note>\n")
    }
}

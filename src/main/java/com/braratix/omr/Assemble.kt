/*
 * Turns raw symbol detections plus staff geometry into an Assembly of chords, rests, grace notes,
 * slurs and unmatched leftovers. assemble drives a fixed sequence: each detection is given a staff
 * by staffFor, then noteheads are tied to stems, beam flags are hung on stems, flag levels come
 * from image ink or flag boxes, and heads are grouped into chords. Dots, accidentals and slurs are
 * bound afterwards to the chords already built. Head and Stem objects are shared mutable state:
 * each step writes fields such as stem, heads, direction, levels, chordId and dots that later
 * steps read, so the steps must keep their order.
 */
package com.braratix.omr

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Deterministic notation assembly.
 *
 * Assembles symbol detections into chords: stem↔notehead pairing, flag-level
 * counting from the grayscale image, dot handling, accidental binding, slur
 * pairing and nearest-staff assignment.
 */
object Assemble {

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    /** Choose staff by vertical proximity/containment + x padding. */
    fun staffFor(det: Detection, staves: List<Staff>, padSpaces: Float = 7f): Staff? {
        // Only staves whose vertical band, widened by padSpaces spaces, holds the centre are
        // candidates, e.g. with space 10 the band runs from 70 px above topY to 70 px below
        // bottomY; null when none qualify.
        var best: Staff? = null
        var bestDy = Float.MAX_VALUE
        for (st in staves) {
            val top = st.topY - st.space * padSpaces
            val bot = st.bottomY + st.space * padSpaces
            if (det.cy < top || det.cy > bot) continue
            // x may overrun the staff ends by three spaces.
            if (det.cx < st.x0 - st.space * 3f || det.cx > st.x1 + st.space * 3f) continue
            // A centre inside the staff scores 0, so a containing staff beats any staff merely
            // nearby; ties keep the earlier staff.
            val dy = if (st.topY <= det.cy && det.cy <= st.bottomY) 0f
                     else minOf(abs(det.cy - st.topY), abs(det.cy - st.bottomY))
            if (best == null || dy < bestDy) { bestDy = dy; best = st }
        }
        return best
    }

    private fun xOverlap(a0: Float, a1: Float, b0: Float, b1: Float): Float =
        maxOf(0f, minOf(a1, b1) - maxOf(a0, b0))

    /**
     * A head must be within one space of the stem in x and within 0.9 spaces beyond either stem
     * end. Example with space 10, dx 4 and a 20 px gap to the nearer end: score 0.4 + 0.7 = 1.1,
     * under the 1.35 cutoff, so the head is attached. Each head picks its best stem on its own, so
     * one stem can collect several heads.
     */
    private fun pairHeadsStems(heads: List<Head>, stems: List<Stem>) {
        // Score = x-distance (in spaces, full weight) + gap to the nearest stem end
        // (in spaces, light 0.35 weight).
        for (head in heads) {
            var best: Stem? = null
            var bestScore = Float.MAX_VALUE
            for (stem in stems) {
                // Identity comparison: staff objects come from the same list, so same staff means
                // same instance.
                if (stem.staff !== head.staff) continue
                val space = stem.staff.space
                val dx = abs(head.det.cx - stem.det.cx)
                if (dx > 1.0f * space) continue
                if (head.det.cy < stem.det.y0 - 0.9f * space ||
                    head.det.cy > stem.det.y1 + 0.9f * space) continue
                val dy = min(abs(head.det.cy - stem.det.y0), abs(head.det.cy - stem.det.y1))
                val score = dx / space + 0.35f * dy / space
                if (score < bestScore) { bestScore = score; best = stem }
            }
            if (best != null && bestScore <= 1.35f) {
                best.heads.add(head)
                head.stem = best
            }
        }

        for (stem in stems) {
            // Stems with no heads are marked unused and skipped, keeping their direction unset.
            if (stem.heads.isEmpty()) { stem.used = false; continue }
            // Sorting by cy makes index 0 the topmost head in image coordinates.
            if (stem.heads.size > 1) stem.heads.sortBy { it.det.cy }
            // Keep the topmost head plus the heads close to the stem in x; the rest
            // are detached from the stem.
            val kept = ArrayList<Head>()
            kept.add(stem.heads[0])
            for (i in 1 until stem.heads.size) {
                val h = stem.heads[i]
                if (abs(h.det.cx - stem.det.cx) <= 1.25f * stem.staff.space) kept.add(h)
            }
            for (h in stem.heads) {
                if (kept.none { it === h }) h.stem = null  // dropped → re-assembled as its own stemless chord
            }
            stem.heads.clear(); stem.heads.addAll(kept)
            // Direction from where the attached heads sit relative to the stem.
            val medY = median(stem.heads.map { it.det.cy })
            // y grows downward, so a stem centre above the median head means the stem rises from
            // its heads, e.g. y 100..150 with heads at 150 gives "up".
            stem.direction = if (stem.det.cy < medY) "up" else "down"
        }
    }

    /**
     * Joining compares each head with the previous one only, so heads 0.6 spaces apart repeatedly
     * chain into one group even though its ends are farther apart.
     */
    private fun groupStemless(heads: List<Head>, space: Float): List<List<Head>> {
        // Stemless heads: group by (staff, close x to the previous head)
        val out = ArrayList<ArrayList<Head>>()
        for (h in heads.sortedWith(compareBy({ it.staff.staffId }, { it.det.cx }))) {
            val last = out.lastOrNull()
            if (last != null && last.last().staff === h.staff && abs(h.det.cx - last.last().det.cx) <= 0.75f * space) {
                last.add(h)
            } else {
                out.add(arrayListOf(h))
            }
        }
        return out
    }

    /**
     * Only the tallest flag box counts: at least 3.7 spaces tall gives 3, anything shorter gives
     * 1, no boxes gives 0; 2 is never returned here.
     */
    private fun flagLevels(boxes: List<Detection>, space: Float): Int {
        if (boxes.isEmpty()) return 0
        val maxH = boxes.maxOf { it.h }
        return if (maxH >= 3.7f * space) 3 else 1
    }

    /**
     * Flag levels from dark pixels around the stem tip.
     *
     * Staff lines are scrubbed, the stem and the side with less ink are cleared, and
     * runs of at least two inked rows in the outer band of the flag side are counted:
     * n bands give n - 1 levels (at most 3). Falls back to [flagLevels] without an
     * image, when the crop is too small, or when at most one band is found.
     */
    private fun flagLevelsFromImage(
        gray: GrayImage?, boxes0: List<Detection>, stem: Stem, staff: Staff,
    ): Int {
        if (gray == null) return flagLevels(boxes0, staff.space)
        // Without detected flags a search window is built at the stem tip: for an up stem it spans
        // from 0.15 spaces above y0 to 1.5 spaces below, and 1.4 spaces either side of the stem.
        val boxes = if (boxes0.isNotEmpty()) boxes0.map { BoxF(it.x0, it.y0, it.x1, it.y1) }
        else {
            val s = staff.space
            val (fy0, fy1) = if (stem.direction == "up")
                stem.det.y0 - 0.15f * s to stem.det.y0 + 1.5f * s
            else stem.det.y1 - 1.5f * s to stem.det.y1 + 0.15f * s
            listOf(BoxF(stem.det.x0 - s * 1.4f, fy0, stem.det.x1 + s * 1.4f, fy1))
        }
        // The union of boxes is padded by 2 px and clamped to the image; a crop under 5 px in
        // either direction falls back to box heights.
        val x0r = maxOf(0, boxes.minOf { it.x0 }.roundToInt() - 2)
        val y0r = maxOf(0, boxes.minOf { it.y0 }.roundToInt() - 2)
        val x1r = minOf(gray.width, boxes.maxOf { it.x1 }.roundToInt() + 2)
        val y1r = minOf(gray.height, boxes.maxOf { it.y1 }.roundToInt() + 2)
        if (x1r - x0r < 5 || y1r - y0r < 5) return flagLevels(boxes0, staff.space)
        val crop = ImageOps.cropGray(gray, x0r, y0r, x1r, y1r)
        val patch = ImageOps.gaussianBlur3(crop)
        val ph = crop.height; val pw = crop.width
        val ink = ByteArray(pw * ph)
        // Masking with 0xff reads the signed byte as 0..255; pixels darker than 200 count as ink.
        for (i in ink.indices) if ((patch.data[i].toInt() and 0xff) < 200) ink[i] = 1
        // scrub staff lines (local runs of near-full width)
        for (j in 0 until 5) {
            val xc = (x0r + x1r) / 2f
            // For each of the five lines, the rows within 2 of the predicted line row at the
            // crop's centre x are tried and the inkiest one is taken.
            val center = (staff.lineY(j, xc) - y0r).roundToInt()
            var bestRun = -1; var bestRow = center
            for (dy in -2..2) {
                val r = center + dy
                if (r < 0 || r >= ph) continue
                var run = 0
                for (x in 0 until pw) if (ink[r * pw + x].toInt() != 0) run++
                if (run > bestRun) { bestRun = run; bestRow = r }
            }
            // If even the best row is inked across less than half the width, no line is judged
            // present there and the predicted row is cleared instead.
            if (bestRun < 0.5f * pw) bestRow = center
            // Five rows around the line are zeroed, clamped to the crop, so thick or slightly
            // offset lines are removed too.
            for (r in maxOf(0, bestRow - 2)..minOf(ph - 1, bestRow + 2)) {
                val row = r * pw
                for (x in 0 until pw) ink[row + x] = 0
            }
        }
        // zone = flag side of the stem
        val cols = (stem.det.cx - x0r).roundToInt()
        val leftBand = maxOf(0, cols - 2)
        var lc = 0L
        for (y in 0 until ph) { val row = y * pw; for (x in 0 until minOf(pw, leftBand)) if (ink[row + x].toInt() != 0) lc++ }
        var rc = 0L
        for (y in 0 until ph) { val row = y * pw; for (x in maxOf(0, cols + 3) until pw) if (ink[row + x].toInt() != 0) rc++ }
        val bandW = maxOf(4, (pw * 0.34f).roundToInt())
        var zx0: Int; var zx1: Int
        // Ties go to the right. The chosen side keeps its ink while the stem and the opposite side
        // are cleared, and only the outer band of the chosen side is profiled, e.g. a 30 px crop
        // gives a 10 px band.
        if (rc >= lc) {
            for (y in 0 until ph) { val row = y * pw; for (x in 0 until minOf(pw, cols + 2)) ink[row + x] = 0 }
            zx0 = maxOf(0, pw - bandW); zx1 = pw
        } else {
            for (y in 0 until ph) { val row = y * pw; for (x in maxOf(0, cols - 1) until pw) ink[row + x] = 0 }
            zx0 = 0; zx1 = minOf(pw, bandW)
        }
        // Per-row count of ink pixels inside the outer band.
        val prof = IntArray(ph) { y ->
            var n = 0; val row = y * pw
            for (x in zx0 until zx1) if (ink[row + x].toInt() != 0) n++
            n
        }
        // bands = maximal runs with >= 2 dark columns (>= 2 px tall)
        var bands = 0; var y = 0
        // A band is a run of at least two consecutive rows each holding two or more ink pixels;
        // single rows are ignored as noise.
        while (y < ph) {
            if (prof[y] >= 2) {
                var e = y
                while (e + 1 < ph && prof[e + 1] >= 2) e++
                if (e - y >= 1) bands++
                y = e + 1
            } else y++
        }
        // Example: three bands give 2 levels, five give 3 (capped). With one or no band, a stem
        // with no flag boxes is read as flagless (0).
        return if (bands <= 1) if (boxes0.isEmpty()) 0 else flagLevels(boxes0, staff.space)
        else min(3, maxOf(1, bands - 1))
    }

    /**
     * Stemless open heads are whole notes and stemless filled heads quarters; a stemmed open head
     * is always a half, whatever its flag levels. DUR lookups use getValue, which throws if a name
     * is missing.
     */
    private fun durationForNotehead(kind: String, stem: Stem?, levels: Int): Pair<String, Int> {
        if (stem == null) {
            return if (kind == "open") "whole" to DUR.getValue("whole") else "quarter" to DUR.getValue("quarter")
        }
        if (kind == "open") return "half" to DUR.getValue("half")
        if (levels >= 3) return "32nd" to DUR.getValue("32nd")
        if (levels == 2) return "16th" to DUR.getValue("16th")
        if (levels == 1) return "eighth" to DUR.getValue("eighth")
        return "quarter" to DUR.getValue("quarter")
    }

    private fun dotted(ticks: Int, dots: Int): Int {
        // Example: 480 ticks become 720 with one dot and 840 with two; more than two dots still
        // use 1.75.
        val mult = when { dots == 1 -> 1.5; dots >= 2 -> 1.75; else -> 1.0 }
        return (ticks * mult).roundToInt()
    }

    private fun median(values: List<Float>): Float {
        if (values.isEmpty()) return 0f
        val s = values.sorted()
        val n = s.size
        // An even count averages the two middle values, e.g. [1, 3, 5, 7] gives 4; an empty list
        // gives 0.
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2f
    }

    // ------------------------------------------------------------------------
    // Assembly entry point
    // ------------------------------------------------------------------------

    fun assemble(
        staves: List<Staff>,
        detsIn: List<Detection>,
        confThreshold: Float = 0f,
        gray: GrayImage? = null,
    ): Assembly {
        // A threshold of 0 keeps every detection; otherwise confidence must reach it.
        val dets = if (confThreshold > 0f) detsIn.filter { it.confidence >= confThreshold } else detsIn
        val asm = Assembly()

        // 1. Bucket detections by role and resolve staff
        val heads = ArrayList<Head>()
        val stems = ArrayList<Stem>()
        val rests = ArrayList<RestObj>()
        val graces = ArrayList<GraceObj>()
        val dotDets = ArrayList<Pair<Detection, Staff>>()
        val accDets = ArrayList<Pair<Detection, Staff>>()
        val slurDets = ArrayList<SlurLink>()

        for (d in dets) {
            val st = staffFor(d, staves)
            if (st == null) {
                asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "no_staff", d.detId))
                continue
            }
            when {
                d.cls == "notehead_open" || d.cls == "notehead_filled" -> {
                    heads.add(Head(d, st, if (d.cls == "notehead_open") "open" else "filled"))
                    asm.noteheadsTotal += 1
                }
                // Grace ids are sequential per call, g0, g1, and so on.
                d.cls == "grace_note" -> graces.add(GraceObj("g${graces.size}", st, d, d.cx, d.cy, d.confidence, d.bbox.toList()))
                d.cls == "stem" -> stems.add(Stem(d, st))
                d.cls in REST_CLASSES -> {
                    val (dur, ticks) = REST_DUR.getValue(d.cls)
                    rests.add(RestObj("r${rests.size}", st, d, d.cx, d.cy, dur, ticks, 0, d.confidence))
                }
                d.cls == "dot" -> dotDets.add(Pair(d, st))
                d.cls in ACCIDENTAL_CLASSES -> accDets.add(Pair(d, st))
                d.cls == "slur" -> slurDets.add(SlurLink(d, st))
                // Barlines, clefs, signatures and beam flags are neither bucketed nor reported as
                // unmatched here; beam flags are resolved again in step 3.
                d.cls in listOf("barline", "clef_treble", "key_sig", "time_sig", "clef_bass", "clef_alto", "beam_flag") -> { /* beam flags are attached after pairing */ }
                else -> asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "unsupported_class", d.detId))
            }
        }

        // 2. Pair stems and noteheads
        pairHeadsStems(heads, stems)

        asm.rests.addAll(rests)
        asm.graces.addAll(graces)

        // 3. Beam flags -> stems
        for (d in dets) {
            if (d.cls != "beam_flag") continue
            val st = staffFor(d, staves)
            if (st == null) { asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "no_staff", d.detId)); continue }
            var attached = false
            for (stem in stems) {
                // A flag is not stopped at the first hit and can attach to several stems on its
                // staff.
                if (stem.staff !== st || stem.heads.isEmpty()) continue
                // Stem extent is widened by half a space on each side for the x-overlap test.
                if (xOverlap(d.x0, d.x1, stem.det.x0 - 0.5f * st.space, stem.det.x1 + 0.5f * st.space) <= 0) continue
                val headY = median(stem.heads.map { it.det.cy })
                // Up stems take flags at least half a space above their median head, down stems at
                // least half a space below it.
                val okAbove = stem.direction == "up" && d.cy <= headY - 0.5f * st.space
                val okBelow = stem.direction != "up" && d.cy >= headY + 0.5f * st.space
                if (okAbove || okBelow) { stem.flags.add(d); attached = true }
            }
            if (!attached) asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "orphan_flag", d.detId))
        }

        // 4. Flag levels and head groups of stemmed chords
        val stemHeadGroups = ArrayList<List<Head>>()
        for (stem in stems) {
            if (stem.heads.isEmpty()) continue
            // Runs after step 3 so stem.flags is filled; with no gray image the result comes from
            // flag box heights alone.
            stem.levels = flagLevelsFromImage(gray, stem.flags, stem, stem.staff)
            stemHeadGroups.add(stem.heads.toList())
        }

        // 5. Stemless heads + chord building
        val noStemHeads = heads.filter { it.stem == null }
        // Stemless heads get their dots reset; dots are applied to chords and heads again in step
        // 6.
        for (h in noStemHeads) h.dots = 0
        // Median staff spacing drives stemless grouping; 12 is used only when there are no staves.
        val spaceRef = if (staves.isNotEmpty()) median(staves.map { it.space }) else 12f
        val stemless = groupStemless(noStemHeads, spaceRef)

        // Chords are ordered by median x then median y across all staves, so chord ids c0, c1,
        // follow this order rather than staff order.
        val chordGroups = (stemHeadGroups + stemless).sortedWith(
            compareBy({ median(it.map { h -> h.det.cx }) }, { median(it.map { h -> h.det.cy }) })
        )

        for ((ci, group) in chordGroups.withIndex()) {
            val st = group[0].staff
            val stem = group[0].stem
            // One filled head makes the whole chord filled.
            val kind = if (group.any { it.kind != "open" }) "filled" else "open"
            val levels = stem?.levels ?: 0
            val (dtype, ticks) = durationForNotehead(kind, stem, levels)
            val chordId = "c$ci"
            for (h in group) h.chordId = chordId

            val x0 = group.minOf { it.det.x0 }
            val y0 = group.minOf { it.det.y0 }
            val x1 = group.maxOf { it.det.x1 }
            val y1 = group.maxOf { it.det.y1 }
            val bbox = listOf(x0, y0, x1, y1)
            // Chord confidence is the weakest of its heads and stem; stemless filled chords are
            // also capped at 0.55 because their quarter duration is assumed.
            var confS = (group.map { it.confidence } + listOfNotNull(stem?.det?.confidence)).min()
            val warnings = mutableListOf<String>()
            if (stem == null && kind == "filled") {
                warnings.add("filled_without_stem_quarter_assumed")
                confS = min(confS, 0.55f)
            }
            val sourceIds = group.map { it.det.detId } + listOfNotNull(stem?.det?.detId)
            val cx = median(group.map { it.det.cx })
            val cy = median(group.map { it.det.cy })
            asm.chords.add(Chord(chordId, st, group, cx, cy, stem, dtype, ticks, 0, levels, null, confS, bbox, warnings, sourceIds))
        }

        // 6. Dots -> nearest chord/rest (right side of head)
        for ((d, st) in dotDets) {
            // Candidates must sit between 0.3 spaces left and 2.2 spaces right of the chord centre
            // and within 0.9 spaces vertically; the score favours dots 0.7 spaces right of centre.
            var target: Chord? = null; var targetDist = Float.MAX_VALUE
            for (c in asm.chords) {
                if (c.staff !== st) continue
                val dx = d.cx - c.x; val dy = abs(d.cy - c.y)
                if (dx < -0.3f * st.space || dx > 2.2f * st.space || dy > 0.9f * st.space) continue
                val score = abs(dx - 0.7f * st.space) + 0.6f * dy
                if (score < targetDist) { targetDist = score; target = c }
            }
            var targetRest: RestObj? = null
            for (r in asm.rests) {
                if (r.staff !== st) continue
                val dx = d.cx - r.x; val dy = abs(d.cy - r.y)
                if (dx < -0.3f * st.space || dx > 2.2f * st.space || dy > 0.9f * st.space) continue
                val score = abs(dx - 0.7f * st.space) + 0.6f * dy
                // Rests share the running best score with chords, so a rest wins only with a
                // strictly lower score and then replaces the chord target.
                if (score < targetDist) { targetDist = score; targetRest = r; target = null }
            }
            if (target == null && targetRest == null) {
                asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "no_dot_target", d.detId))
                continue
            }
            val obj: Any = target ?: targetRest!!
            val curDots = if (target != null) target.dots else targetRest!!.dots
            // Each matched dot adds one, capped at two.
            val newDots = if (curDots == 0) 1 else minOf(2, curDots + 1)
            val durType = if (target != null) target.durationType else targetRest!!.durationType
            // The base comes from the undotted table value where available, so a second dot gives
            // base times 1.75 rather than compounding on the already dotted ticks.
            val base = DUR[durType] ?: if (target != null) target.durationTicks else targetRest!!.durationTicks
            when (obj) {
                is Chord -> {
                    obj.dots = newDots
                    obj.durationTicks = dotted(base, newDots)
                    for (h in obj.heads) h.dots = newDots
                }
                is RestObj -> {
                    obj.dots = newDots
                    obj.durationTicks = dotted(base, newDots)
                }
            }
        }

        // 7. Accidentals -> nearest compatible notehead chord (left of the head)
        for ((d, st) in accDets) {
            var target: Chord? = null; var targetHead: Head? = null; var targetScore = Float.MAX_VALUE
            for (c in asm.chords) {
                if (c.staff !== st) continue
                val dx = c.x - d.cx
                // The chord centre must lie 0.15 to 3.2 spaces right of the accidental; the score
                // favours a 1.1 space gap.
                if (dx < 0.15f * st.space || dx > 3.2f * st.space) continue
                // Only the head closest in y is tested, and it must be within 0.8 spaces of the
                // accidental.
                val h = c.heads.minByOrNull { abs(it.det.cy - d.cy) } ?: continue
                val dy = abs(h.det.cy - d.cy)
                if (dy > 0.8f * st.space) continue
                val score = abs(dx - 1.1f * st.space) + 0.7f * dy
                if (score < targetScore) { targetScore = score; target = c; targetHead = h }
            }
            if (target == null || targetHead == null) {
                asm.unmatched.add(Unmatched(d.cls, d.bbox, d.confidence, "no_accidental_target", d.detId))
                continue
            }
            val name = ACC_NAME.getValue(d.cls)
            targetHead.accidental = name
            targetHead.accidentalAlter = ACC_ALTER.getValue(d.cls)
            // The accidental is stored both on the head and on the chord; the warning is appended
            // for every bound accidental, so it can repeat.
            target.accidental = name
            target.warnings.add("accidental_chord_shared")
        }

        // 8. Slurs need two nearby chords
        for (link in slurDets) {
            val st = link.staff
            // Candidate chords are those whose centre x falls within the slur box widened by 1.2
            // spaces on each side.
            val near = asm.chords.filter { it.staff === st &&
                    it.x >= link.det.x0 - 1.2f * st.space && it.x <= link.det.x1 + 1.2f * st.space }
            if (near.size >= 2) {
                val leftC = near.minByOrNull { abs(it.x - link.det.x0) }
                val rightC = near.minByOrNull { abs(it.x - link.det.x1) }
                // Endpoints are the chords nearest the slur's left and right edges; if both pick
                // the same chord the slur stays unpaired.
                if (leftC != null && rightC != null && leftC !== rightC) {
                    link.left = leftC; link.right = rightC
                }
            }
            if (link.left != null && link.right != null) asm.slurs.add(link)
            else asm.unmatched.add(Unmatched(link.det.cls, link.det.bbox, link.det.confidence, "unpaired_slur", link.det.detId))
        }

        // 9. Orphans
        for (stem in stems) if (stem.heads.isEmpty())
            // Stems left with no heads after pairing are reported here.
            asm.unmatched.add(Unmatched("stem", stem.det.bbox, stem.det.confidence, "orphan_stem", stem.det.detId))
        // Counts the heads actually placed in chords.
        asm.noteheadsUsed = asm.chords.sumOf { it.heads.size }
        // Heads that never got a chord id are reported as orphans.
        for (h in heads) if (h.chordId.isEmpty())
            asm.unmatched.add(Unmatched(h.det.cls, h.det.bbox, h.det.confidence, "orphan_notehead", h.det.detId))

        return asm
    }
}

/*
 * Maps each rest detection class to its duration name and ticks; rest_32th becomes "32nd".
 */
val REST_DUR = mapOf(
    "rest_whole"   to ("whole" to 1920),
    "rest_half"    to ("half" to 960),
    "rest_quarter" to ("quarter" to 480),
    "rest_eighth"  to ("eighth" to 240),
    "rest_16th"    to ("16th" to 120),
    "rest_32th"    to ("32nd" to 60),
)

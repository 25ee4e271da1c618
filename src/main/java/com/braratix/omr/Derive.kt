/*
 * Turns staff geometry, symbol detections and assembled chords, rests and grace notes into a
 * Score. analyzeContext first sets each staff's clef, key and time-signature boxes in place.
 * derive then splits staves into measures at their edges and refits beamed or flagged chord
 * durations. It picks a main meter and a meter for each measure, then places every event on a tick
 * timeline per system. Finally it turns slurs into ties or slur marks. Ticks use 1920 per whole
 * note, and the duration fit rewrites Chord fields that every later measure sum reads, so it must
 * run before them.
 */
package com.braratix.omr

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** 推导：谱号、调号、拍号、小节与音符事件 */
object Derive {

    /** 音名顺序：索引 0..6 = C D E F G A B */
    private const val STEP_NAMES = "CDEFGAB"

    // --- 升降号加入顺序；KEY_POS 为各谱号下每个升/降号依次所在的位置（相对底线的半间距数） ---
    private val SHARP_ORDER = "FCGDAEB"
    /**
     * keyAlter takes the first -fifths letters here, so fifths -2 flattens B and E.
     */
    private val FLAT_ORDER = "BEADGCF"
    /**
     * Positions count half-spaces above the bottom line, with lines at 0, 2, 4, 6 and 8, so the
     * first treble sharp at 8 sits on the top line. The clef keys here also decide which clef
     * names analyzeKey accepts.
     */
    private val KEY_POS: Map<String, Map<String, List<Int>>> = mapOf(
        "sharp" to mapOf(
            "treble" to listOf(8, 5, 9, 6, 3, 7, 4),
            "bass" to listOf(6, 3, 7, 4, 1, 5, 2),
            "alto" to listOf(7, 4, 8, 5, 2, 6, 3),
        ),
        "flat" to mapOf(
            "treble" to listOf(4, 7, 3, 6, 2, 5, 1),
            "bass" to listOf(2, 5, 1, 4, 0, 3, 6),
            "alto" to listOf(3, 6, 2, 5, 1, 4, 0),
        ),
    )

    /** 各谱号底线的音级索引：idx%7 为音名（C D E F G A B），idx/7 为八度 */
    private val BASE_INDEX = mapOf("treble" to 30, "bass" to 18, "alto" to 24)

    /** 候选拍号 */
    private val METERS = listOf(2 to 4, 3 to 4, 4 to 4, 3 to 8, 6 to 8, 2 to 2)

    /** 频率先验：越靠前越优先 */
    private val METER_PRIOR = listOf(4 to 4, 3 to 4, 2 to 4, 6 to 8, 3 to 8, 2 to 2, 5 to 4, 7 to 8)

    /** 拍号权重：同等契合度下偏向常见拍号 */
    private val METER_WEIGHT = mapOf(
        (4 to 4) to 0.30, (3 to 4) to 0.22, (2 to 4) to 0.15, (6 to 8) to 0.10,
        (3 to 8) to 0.08, (2 to 2) to 0.07, (5 to 4) to 0.05, (7 to 8) to 0.05,
    )

    /** 连梁层级→时值类型：层级1=八分音符 2=十六分 3=三十二分 */
    private val LEVEL_TYPE = mapOf(1 to "eighth", 2 to "16th", 3 to "32nd")

    /**
     * Ticks a full measure of the meter should hold, at 1920 per whole note: 4/4 and 2/2 give
     * 1920, 3/4 and 6/8 give 1440, 2/4 gives 960 and 3/8 gives 720. Because these pairs collide, a
     * duration total alone cannot tell 4/4 from 2/2 or 3/4 from 6/8.
     */
    private fun expectedTicks(meter: Pair<Int, Int>): Int {
        val (n, d) = meter
        return (n * 1920.0 / d.toDouble()).roundToInt()
    }

    /**
     * Finds the staff a detection belongs to. It must lie within 2.2 spaces above or below the
     * lines and within 3 spaces of the staff's horizontal extent. Distance is 0 inside the lines,
     * otherwise the gap to the nearer outer line. Only a strictly smaller distance replaces the
     * current best, so the earlier staff wins ties; the result is null when no staff qualifies.
     */
    private fun staffOf(det: Detection, staves: List<Staff>): Staff? {
        var best: Staff? = null
        var bestDist = Float.MAX_VALUE
        for (st in staves) {
            val pad = st.space * 2.2f
            if (det.cy < st.topY - pad || det.cy > st.bottomY + pad) continue
            if (det.cx < st.x0 - st.space * 3f || det.cx > st.x1 + st.space * 3f) continue
            val dist = if (det.cy in st.topY..st.bottomY) 0f else minOf(abs(det.cy - st.topY), abs(det.cy - st.bottomY))
            if (best == null || dist < bestDist) {
                best = st
                bestDist = dist
            }
        }
        return best
    }

    /**
     * Groups clef detections (only classes found in CLEF_SIGN) by their nearest staff as (x, clef
     * name) pairs sorted left to right. Every staff gets an entry, empty if it has no clef, and
     * clefs that match no staff are dropped.
     */
    private fun assignClefs(staves: List<Staff>, dets: List<Detection>): Map<String, List<Pair<Float, String>>> {
        val a = staves.associate { it.staffId to mutableListOf<Pair<Float, String>>() }
        for (det in dets) {
            val clef = CLEF_SIGN[det.cls] ?: continue
            val st = staffOf(det, staves) ?: continue
            a.getValue(st.staffId).add(det.cx to clef)
        }
        return a.mapValues { it.value.sortedBy { p -> p.first } }
    }

    /**
     * Empty input yields 0. An even count averages the two middle values, so [0.4, 0.6, 0.9, 1.2]
     * gives 0.75.
     */
    private fun median(values: List<Float>): Float {
        if (values.isEmpty()) return 0f
        val s = values.sorted()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2f
    }

    /**
     * One key-signature ink component: its size, ratio of top-half to bottom-half ink, top-left
     * corner in full-image coordinates, and its own row-major pixel mask indexed as row * w +
     * column.
     */
    private data class KeyComp(val w: Int, val h: Int, val ratio: Float, val x0: Int, val y0: Int, val patch: BooleanArray)

    /**
     * 把调号连通组件切成竖列，每列取墨迹重心相对底线的半间距位置，
     * 再与各调号的标准位置匹配。
     */
    private fun analyzeKey(gray: GrayImage?, st: Staff, box: Detection, clefIn: String = ""): Quadruple<Int, String, Float, Int> {
        /**
         * With no image nothing can be measured, so the result is zero accidentals at low
         * confidence. Results are ordered as signed fifths, sign, confidence, accidental count.
         */
        if (gray == null) return Quadruple(0, "none", 0.35f, 0)
        val space = st.space
        val x0 = box.x0.roundToInt(); val y0 = box.y0.roundToInt(); val x1 = box.x1.roundToInt(); val y1 = box.y1.roundToInt()
        /**
         * The crop is the box grown by pad on each side and clamped to the image; with space 10,
         * pad = max(2, round(3.5)) = 4.
         */
        val pad = max(2, (space * 0.35f).roundToInt())
        val cx0 = max(0, x0 - pad); val cy0 = max(0, y0 - pad); val cx1 = min(gray.width, x1 + pad); val cy1 = min(gray.height, y1 + pad)
        /**
         * A crop narrower than one space or shorter than two spaces is rejected as too small.
         */
        if (cx1 - cx0 < space || cy1 - cy0 < 2 * space) return Quadruple(0, "none", 0.30f, 0)
        val crop = ImageOps.cropGray(gray, cx0, cy0, cx1, cy1)
        val W = crop.width; val H = crop.height
        val th = ImageOps.otsu(crop)
        /**
         * If more than half the crop is below the threshold, the background counts as dark and ink
         * is taken from the bright side, so the mask marks ink as 1 either way.
         */
        var darkCount = 0; crop.data.forEach { if ((it.toInt() and 0xff) < th) darkCount++ }
        val darkBg = darkCount.toDouble() / (W * H) > 0.50
        val binArr = ByteArray(W * H) { i ->
            val v = crop.data[i].toInt() and 0xff
            val on = if (darkBg) v >= th else v < th
            if (on) 1.toByte() else 0.toByte()
        }
        val mask = BinaryMask(W, H, binArr)
        /**
         * Opening with a horizontal run of max(9, 2.2 spaces) pixels keeps only long horizontal
         * strokes, and subtracting that removes them. A short vertical closing then rejoins
         * strokes that the subtraction cut apart.
         */
        val kept = ImageOps.openHorizontal(mask, max(9, (space * 2.2f).roundToInt()))
        val noStaff = ImageOps.subtract(mask, kept)
        val closed = ImageOps.closeVertical(noStaff, max(3, (space * 0.30f).roundToInt()))
        /**
         * Label 0 is skipped below, and missing stats entries are ignored.
         */
        val r = ImageOps.connectedComponents8(closed)
        val comps = mutableListOf<KeyComp>()
        for (k in 1 until r.stats.size) {
            val stat = r.stats[k] ?: continue
            val ww = stat.w; val hh = stat.h
            // With space 10, a component needs height at least 13.5, width at least 2.8 and area
            // at least 10 pixels, and may be at most 80 wide and 60 tall.
            if (hh < space * 1.35f || ww < space * 0.28f || stat.area < space * 0.10f * space) continue
            if (ww > 8 * space || hh > 6 * space) continue
            val patch = BooleanArray(ww * hh) { idx ->
                val py = idx / ww; val px = idx % ww
                r.labels[(stat.y + py) * r.width + (stat.x + px)] == k
            }
            // The ratio is top-half ink over bottom-half ink, with a divisor of at least 1 so an
            // empty bottom half cannot divide by zero.
            val top = patch.withIndex().count { (idx, on) -> on && idx / ww < hh / 2 }
            val bot = patch.withIndex().count { (idx, on) -> on && idx / ww >= hh / 2 }
            comps.add(KeyComp(ww, hh, top / max(1f, bot.toFloat()), stat.x + cx0, stat.y + cy0, patch))
        }
        if (comps.isEmpty()) return Quadruple(0, "none", 0.35f, 0)

        // 先验：按组件上下半部墨迹比判断升/降号——降号下半部墨迹更多
        val sign = if (comps.map { it.ratio }.let { median(it) } < 0.70f) "flat" else "sharp"
        /**
         * Unit is the expected width of one accidental in spaces. A component is split into
         * round(width / space / unit) columns, at least 1: a 26 px component at space 10 read as
         * sharps gives round(2.05) = 2 columns.
         */
        val unit = if (sign == "sharp") 1.27f else 1.05f
        val items = mutableListOf<Float>()
        var totalU = 0
        for (c in comps) {
            val u = max(1, (c.w.toFloat() / space / unit).roundToInt())
            totalU += u
            for (i in 0 until u) {
                // Column i spans pixels [w*i/u, w*(i+1)/u) and is at least one pixel wide. The
                // centroid row of its ink becomes one position item.
                val xa = c.w * i / u; val xb = max(xa + 1, c.w * (i + 1) / u)
                var ysum = 0.0; var cnt = 0
                for (py in 0 until c.h) for (px in xa until min(xb, c.w)) if (c.patch[py * c.w + px]) { ysum += py; cnt++ }
                // The position is in half-spaces above the bottom line: a centroid 20 px above it
                // at space 10 gives 4.0, the middle line. A column with no ink adds no item.
                if (cnt != 0) items.add(((st.bottomY - (c.y0 + ysum / cnt)) * 2.0 / space).toFloat())
            }
        }
        /**
         * The prior count is the total column count, capped at 7.
         */
        val nMax = min(7, totalU)
        /**
         * Clef for the position tables: the passed clef if KEY_POS knows it, else the staff's clef
         * if known, else treble.
         */
        val clef0 = if (clefIn in KEY_POS.getValue("sharp")) clefIn else if (st.clef in KEY_POS.getValue("sharp")) st.clef else "treble"

        /**
         * Scores n accidentals of sign s. Each item greedily claims the nearest unused target
         * within one half-space. Cost adds 1 per unmatched target, 0.75 per unmatched item, 0.35
         * per step away from nMax, and 1.2 if s differs from the prior. Example: items 8.1 and 5.2
         * against two treble sharps (targets 8 and 5) with nMax 2 cost 0.
         */
        fun costOf(s: String, n: Int): Pair<Float, Int> {
            val target = KEY_POS.getValue(s).getValue(clef0).subList(0, n)
            val used = BooleanArray(target.size)
            var matched = 0
            for (v in items) {
                var bestJ = -1; var bestD = 9.9f
                for (j in target.indices) {
                    if (used[j]) continue
                    val d = abs(v - target[j]); if (d < bestD) { bestD = d; bestJ = j }
                }
                if (bestJ >= 0 && bestD <= 1.00f) { used[bestJ] = true; matched++ }
            }
            val cost = 1.0f * (n - matched) + 0.75f * (items.size - matched) +
                0.35f * abs(n - nMax) + (if (s == sign) 0f else 1.2f)
            return cost to matched
        }

        /**
         * The search starts from the prior (sign, nMax). Another hypothesis replaces it only if it
         * is cheaper by more than 0.6, so near-ties keep the prior.
         */
        var sign2 = sign; var n2 = nMax; var bestCost = costOf(sign, nMax).first
        var matched2 = costOf(sign, nMax).second
        for (s in listOf("sharp", "flat")) {
            for (n in 0..7) {
                val (cost, m) = costOf(s, n)
                if (cost < bestCost - 0.6f) { bestCost = cost; sign2 = s; n2 = n; matched2 = m }
            }
        }
        /**
         * If even the best fit costs over 2.0, the prior is restored with cost 9.9, which later
         * caps confidence at 0.50.
         */
        if (bestCost > 2.0f) { sign2 = sign; n2 = nMax; bestCost = 9.9f; matched2 = 0 }
        /**
         * A changed hypothesis scores 0.78 when every target matched, else 0.55. The unchanged
         * prior scores 0.85 with at least two items, else 0.62. A final cost above 0.9 caps the
         * score at 0.50. Flats return negative fifths, so three flats give -3.
         */
        val conf = if (sign2 != sign || n2 != nMax) (if (matched2 == n2) 0.78f else 0.55f) else (if (items.size >= 2) 0.85f else 0.62f)
        return Quadruple(if (sign2 == "sharp") n2 else -n2, sign2, if (bestCost > 0.9f) min(conf, 0.50f) else conf, n2)
    }

    /**
     * Writes each staff's clef, key and time boxes in place and returns the per-staff clef
     * positions that later measures read.
     */
    private fun analyzeContext(gray: GrayImage?, staves: List<Staff>, dets: List<Detection>): Context {
        val clefs = assignClefs(staves, dets)
        val keySigs = dets.filter { it.cls == "key_sig" }
        val timeSigs = dets.filter { it.cls == "time_sig" }
        for (st in staves) {
            val staffClefs = clefs[st.staffId].orEmpty()
            // The leftmost clef becomes the staff clef at 0.92 confidence. With no clef the staff
            // defaults to treble at 0.20.
            st.clef = if (staffClefs.isNotEmpty()) staffClefs[0].second else "treble"
            st.clefConfidence = if (staffClefs.isNotEmpty()) 0.92f else 0.20f
            // A key box counts for this staff when its centre lies within 1.5 spaces of the lines
            // and not past the staff's end. Note heads within 2 spaces mark where the music
            // starts.
            val stKeySigs = keySigs.filter { it.cy >= st.topY - st.space * 1.5f && it.cy <= st.bottomY + st.space * 1.5f && it.cx <= st.x1 }
            val notes = dets.filter { it.cls == "notehead_filled" || it.cls == "notehead_open" }
                .filter { it.cy >= st.topY - st.space * 2f && it.cy <= st.bottomY + st.space * 2f }
            // Only key boxes left of half a space before the leftmost note head are kept, so later
            // key changes are not read here. With no notes the whole staff qualifies. The kept
            // boxes are merged into one bounding box.
            val cutOff = if (notes.isNotEmpty()) notes.minOf { it.cx } - st.space * 0.5f else st.x1
            val keyBoxes = stKeySigs.filter { it.cx <= cutOff }
            if (keyBoxes.isNotEmpty()) {
                val keyX0 = keyBoxes.minOf { it.x0 }; val keyY0 = keyBoxes.minOf { it.y0 }
                val keyX1 = keyBoxes.maxOf { it.x1 }; val keyY1 = keyBoxes.maxOf { it.y1 }
                // 调号盒中线左侧最靠右的谱号决定此处谱号；没有则用本谱谱号
                val clefDets = dets.filter { it.cls in CLEF_SIGN && it.cy >= st.topY - st.space * 2.2f && it.cy <= st.bottomY + st.space * 2.2f && it.cx <= (keyX0 + keyX1) / 2f }
                val clefSign = if (clefDets.isNotEmpty()) CLEF_SIGN.getValue(clefDets.maxBy { it.cx }.cls) else st.clef
                // The merged extent is passed as a new key_sig detection; analyzeKey uses only its
                // coordinates.
                val det = Detection("key_sig", keyX0, keyY0, keyX1, keyY1)
                val (fifths, sign, conf) = analyzeKey(gray, st, det, clefSign)
                st.keyFifths = fifths; st.keySign = sign; st.keyConfidence = conf
            } else {
                // With no key box the staff gets no accidentals at 0.45 confidence.
                st.keyFifths = 0; st.keySign = "none"; st.keyConfidence = 0.45f
            }
            // The list is cleared first so repeated calls do not accumulate. A box counts when
            // within 2 spaces vertically and between 2 spaces left of the staff and its end. Each
            // staff filters independently, so one box can attach to several staves.
            st.timeBoxes.clear()
            st.timeBoxes.addAll(timeSigs.filter {
                it.cy >= st.topY - st.space * 2f && it.cy <= st.bottomY + st.space * 2f &&
                it.cx >= st.x0 - st.space * 2f && it.cx <= st.x1
            })
        }
        return Context(clefs)
    }

    /**
     * Clef in force for a measure. It is the last change inside the measure, with the window
     * starting half a space before m0 so a clef just before the bar line counts. Otherwise it is
     * the last change before m0, and failing that the previous measure's clef. Changes are sorted
     * by x, so last means rightmost.
     */
    private fun clefForMeasure(st: Staff, ctx: Context, m0: Float, m1: Float, prev: String): String {
        val changes = ctx.clefs[st.staffId].orEmpty()
        val inMeasure = changes.filter { it.first >= m0 - st.space * 0.5f && it.first <= m1 }
        return when {
            inMeasure.isNotEmpty() -> inMeasure.last().second
            else -> changes.filter { it.first < m0 }.let { if (it.isNotEmpty()) it.last().second else prev }
        }
    }

    /** 按小节时值总数推断拍号；hasBox 影响置信度。 */
    private fun inferMeter(total: Int, hasBox: Boolean): Pair<Pair<Int, Int>, Float> {
        // Fits are meters within 2 ticks of the total. With none, the nearest meter is used at
        // 0.32. With one, confidence is 0.86 with a printed box or 0.72 without. With several,
        // such as 1920 fitting both 4/4 and 2/2, the first in METER_PRIOR wins (4/4) at 0.55 or
        // 0.45.
        val fits = METERS.filter { abs(expectedTicks(it) - total) <= 2 }
        return when {
            fits.isEmpty() -> {
                val best = METERS.minBy { abs(expectedTicks(it) - total) }
                best to 0.32f
            }
            fits.size == 1 -> fits[0] to (if (hasBox) 0.86f else 0.72f)
            else -> {
                val famous = METER_PRIOR.firstOrNull { it in fits }
                if (famous != null) famous to (if (hasBox) 0.55f else 0.45f) else fits[0] to 0.5f
            }
        }
    }

    /**
     * The range is half-open [x0, x1), so an item exactly on a bar line counts in the right-hand
     * measure. A lone whole rest with no chords returns (0, true), marking a whole-measure rest
     * whose length the caller takes from the meter.
     */
    private fun sumMeasure(chords: List<Chord>, rests: List<RestObj>, x0: Float, x1: Float): Pair<Int, Boolean> {
        val inChords = chords.filter { it.x >= x0 && it.x < x1 }
        val inRests = rests.filter { it.x >= x0 && it.x < x1 }
        if (inRests.size == 1 && inChords.isEmpty() && inRests[0].durationType == "whole") return 0 to true
        return inChords.sumOf { it.durationTicks } + inRests.sumOf { it.durationTicks } to false
    }

    /**
     * Converts a diatonic index to (letter, octave) using floor division, so negatives work: 30
     * gives E4, 18 gives G2, 24 gives F3, and -1 gives B with octave -1.
     */
    private fun pitchOf(idx: Int): Pair<String, Int> = STEP_NAMES[Math.floorMod(idx, 7)].toString() to Math.floorDiv(idx, 7)

    /**
     * An alteration outside -2..2 gets no accidental text; step C, alter 1, octave 5 gives "C#5".
     */
    private fun pitchString(step: String, alter: Int, octave: Int): String {
        val acc = when (alter) {
            -2 -> "bb"; -1 -> "b"; 1 -> "#"; 2 -> "##"; else -> ""
        }
        return "$step$acc$octave"
    }

    /**
     * Key alteration for a letter: fifths 2 sharpens F and C, the first two letters of
     * SHARP_ORDER; fifths -3 flattens B, E and A.
     */
    private fun keyAlter(step: String, fifths: Int): Int =
        when {
            fifths > 0 && step in SHARP_ORDER.take(fifths) -> 1
            fifths < 0 && step in FLAT_ORDER.take(-fifths) -> -1
            else -> 0
        }

    /**
     * A dot count with no DOT_FACTOR entry falls back to factor 1.0, the undotted length.
     */
    private fun dottedTicks(ticks: Int, dots: Int): Int = (ticks * (DOT_FACTOR[dots] ?: 1.0)).roundToInt()

    /** 节拍稀有度代价：-ln(权重)，未列出的给 0.02 权。 */
    private fun meterRarity(meter: Pair<Int, Int>): Double = -ln(METER_WEIGHT[meter] ?: 0.02)

    /**
     * One item of a measure in left-to-right order. Kind is chord, rest or grace, and only the
     * matching field is set.
     */
    internal class LocalEvent(val kind: String, val chord: Chord?, val rest: RestObj?, val grace: GraceObj?, val x: Float)

    /** 对带梁/旗的和弦（1..5 个）枚举层级（八分/十六分/三十二分），按小节时值与拍号拟合，取代价最小的层级组合与拍号。 */
    private fun fitFlaggedDurations(chords: List<Chord>, rests: List<RestObj>, timeOverride: Pair<Int, Int>?): Triple<Pair<Int, Int>, List<Int>, Double>? {
        // At most 5 flagged chords keeps the search to 3^5 = 243 level combinations per meter.
        val flagged = chords.filter { it.beamLevels > 0 }
        if (flagged.isEmpty() || flagged.size > 5) return null
        // Unflagged chords and all rests keep their ticks and form a fixed part of every sum.
        val otherTicks = chords.filter { it.beamLevels == 0 }.sumOf { it.durationTicks } + rests.sumOf { it.durationTicks }
        var best: Triple<Pair<Int, Int>, List<Int>, Double>? = null
        // A time override restricts the search to that single meter.
        val meters = timeOverride?.let { listOf(it) } ?: METERS
        for (meter in meters) {
            val target = expectedTicks(meter)
            val n = flagged.size
            val total = 3.0.pow(n).toInt()
            for (mask in 0 until total) {
                val levels = IntArray(n); var m = mask
                // Decodes mask as base-3 digits, last chord least significant, each digit plus 1
                // giving a level of 1..3. With two chords, mask 5 gives levels [2, 3].
                for (i in n - 1 downTo 0) { levels[i] = (m % 3) + 1; m /= 3 }
                val ticks = otherTicks + flagged.mapIndexed { i, ch -> dottedTicks(DUR.getValue(LEVEL_TYPE.getValue(levels[i])), ch.dots) }.sum()
                // Cost is 4 per 60 ticks away from a full measure, plus 0.8 per level changed from
                // the detected beam count, plus the meter's rarity -ln(weight): 1.20 for 4/4 and
                // 3.91 for an unlisted meter. Only a strictly lower cost replaces the best, so
                // earlier meters and masks win ties.
                val cost = abs(ticks - target) / 60.0 * 4.0 + levels.indices.sumOf { i -> abs(levels[i] - flagged[i].beamLevels) } * 0.8 + meterRarity(meter)
                if (best == null || cost < best.third) best = Triple(meter, levels.toList(), cost)
            }
        }
        return best
    }

    /**
     * Builds an event holding only identity and position. The caller fills in pitch, duration and
     * onset.
     */
    private fun newEvent(nid: String, st: Staff, kind: String, x: Float, y: Float, conf: Float, measureIndex: Int, bbox: FloatArray, sourceIds: List<String>): NoteEvent =
        NoteEvent(
            noteId = nid, staffId = st.staffId, kind = kind, confidence = conf, measureIndex = measureIndex,
            x = x, y = y, bbox = bbox, sourceIds = sourceIds
        )

    /**
     * timeOverride fixes every measure's meter at confidence 1.0 and turns off OCR. A null gray
     * skips OCR and leaves keys unmeasured.
     */
    fun derive(staves: List<Staff>, assem: Assembly, dets: List<Detection>, gray: GrayImage?, timeOverride: Pair<Int, Int>? = null, meterOcr: MeterRecognizer? = null): Score {
        val ctx = analyzeContext(gray, staves, dets)
        // With no staves, an empty score is returned, flagged empty with a reason in its warnings.
        if (staves.isEmpty()) return Score(
            clef = "treble",
            keySig = 0,
            timeSig = timeOverride ?: (4 to 4),
            meta = mutableMapOf("empty" to true, "reason" to "no_staff_detected")
        )
        val measureSpans = staves.associate { st ->
            var e: List<Float> = st.measureEdges.toList()
            // A staff with fewer than two edges becomes one measure from x0 to x1. Edges [a, b, c]
            // give measures (0, a, b) and (1, b, c).
            if (e.size < 2) e = listOf(st.x0, st.x1)
            st.staffId to (0 until e.size - 1).map { Triple(it, e[it], e[it + 1]) }
        }
        // OCR 读第一谱最左的拍号盒
        var ocrSig: Pair<Pair<Int, Int>, Float>? = null
        // An exception from the recognizer counts as no reading. A reading is accepted only at
        // confidence 0.90 or more, with a numerator of 2..12 and a denominator of 2, 4, 8 or 16.
        if (timeOverride == null && gray != null && meterOcr != null) {
            val st0 = staves[0]
            val boxes = st0.timeBoxes.sortedBy { it.cx }
            if (boxes.isNotEmpty()) {
                val res = try { meterOcr.readMeter(gray, st0, boxes[0]) } catch (e: Exception) { null }
                if (res != null) {
                    val (n, d, cf) = res
                    if (cf >= 0.90f && 2 <= n && n < 13 && d in listOf(2, 4, 8, 16)) ocrSig = (n to d) to cf
                }
            }
        }
        // 逐小节拟合带梁/旗和弦的时值并回填；拟合得到的拍号优先于按时值总数的推断
        val sigFit = HashMap<Pair<String, Int>, Pair<Pair<Int, Int>, Float>>()
        // The fit writes back into the Chord objects, so every later sum and event in this call
        // sees the fitted levels and ticks. Measures where nothing was fitted get no entry.
        for (st in staves) for ((i, x0, x1) in measureSpans.getValue(st.staffId)) {
            val c = assem.chords.filter { it.staff === st && it.x >= x0 && it.x < x1 }
            val rest = assem.rests.filter { it.staff === st && it.x >= x0 && it.x < x1 }
            val fitted = fitFlaggedDurations(c, rest, timeOverride) ?: continue
            val (m, levels, cost) = fitted
            val flagged = c.filter { it.beamLevels > 0 }
            for (k in flagged.indices) {
                val lv = levels[k]
                flagged[k].beamLevels = lv
                flagged[k].durationType = LEVEL_TYPE.getValue(lv)
                flagged[k].durationTicks = dottedTicks(DUR.getValue(flagged[k].durationType), flagged[k].dots)
            }
            // A fit cost of at most 1.5 gives 0.78 confidence; a higher cost gives 0.60.
            sigFit[st.staffId to i] = m to (if (cost <= 1.5) 0.78f else 0.60f)
        }
        // 主拍号：override > OCR > 时值拟合 > 首小节时值总数推断（全休止或空小节默认 4/4）
        val st0 = staves[0]
        val i0 = measureSpans.getValue(st0.staffId)[0]
        // The first measure of the first staff decides the inferred main meter. An empty or
        // whole-rest measure holds no duration evidence, hence the 4/4 default.
        val (sum0, c0) = sumMeasure(assem.chords.filter { it.staff === st0 }, assem.rests.filter { it.staff === st0 }, i0.second, i0.third)
        val sig0 = sigFit[st0.staffId to i0.first]
        val (mainTs, mainConf, mainSrc) = when {
            timeOverride != null -> Triple(timeOverride, 1.0f, "override")
            ocrSig != null -> Triple(ocrSig.first, 0.95f, "ocr_digit")
            sig0 != null -> Triple(sig0.first, sig0.second, "inferred_duration_fit")
            c0 || sum0 == 0 -> Triple(4 to 4, 0.35f, "inferred_whole_rest_default")
            else -> inferMeter(sum0, st0.timeBoxes.isNotEmpty()).let { (m, cf) -> Triple(m, cf, if (st0.timeBoxes.isNotEmpty()) "inferred_time_box" else "inferred") }
        }
        // Every staff receives the same main meter, even where later measures choose their own.
        for (st in staves) { st.timeSig = mainTs; st.timeConfidence = mainConf; st.timeSource = mainSrc }

        // 逐小节元数据（拍号、时值校验、谱号）
        val meta = HashMap<Pair<String, Int>, MeasureMeta>()
        for (st in staves) {
            // Clef and meter carry over from measure to measure within one staff.
            var prev = st.clef
            var prevTs = mainTs
            for ((i, x0, x1) in measureSpans.getValue(st.staffId)) {
                val (total, c) = sumMeasure(assem.chords.filter { it.staff === st }, assem.rests.filter { it.staff === st }, x0, x1)
                val hasBox = st.timeBoxes.any { it.cx >= x0 && it.cx < x1 }
                val timeFit = sigFit[st.staffId to i]
                // Priority is override, then fitted meter, then a whole-rest measure inheriting
                // the previous meter at 0.60. Otherwise a time box in the measure, or a total
                // unlike the previous meter, triggers re-inference. The result is accepted with a
                // box, or when within max(60, 12%) ticks of a full measure (230 for 4/4). If not,
                // the previous meter is kept at 0.30. A matching total keeps it at 0.80.
                val (newTs, newConf) = when {
                    timeOverride != null -> timeOverride to 1.0f
                    timeFit != null -> timeFit.first to timeFit.second  // 采用时值拟合得到的拍号
                    c -> prevTs to 0.60f
                    hasBox || total != expectedTicks(prevTs) -> {
                        val (m, cf) = inferMeter(total, hasBox); val plausible = (abs(expectedTicks(m) - total) <= max(60, (expectedTicks(m) * 0.12).toInt()))
                        if (hasBox || plausible) m to cf else prevTs to 0.30f
                    }
                    else -> prevTs to 0.80f
                }
                val expected = expectedTicks(newTs)
                // A whole-rest measure counts as exactly full.
                val fill = if (c) expected else total
                // The clef is updated before the meta is stored, so each measure records the clef
                // in force inside it.
                prev = clefForMeasure(st, ctx, x0, x1, prev)
                prevTs = newTs
                val valid = abs(fill - expected) <= 2
                // Measure confidence is the lowest of meter, staff-line and clef confidence,
                // capped at 0.25 when the fill misses by more than 2 ticks.
                val conf = min(newConf, min(st.linesConf, st.clefConfidence)).let { if (valid) it else min(it, 0.25f) }
                meta[st.staffId to i] = MeasureMeta(newTs, expected, fill, valid, conf, x0, x1, prev, c)
            }
        }

        // 时间轴：按系统偏移，位置相同的小节同 onset（对齐多谱）
        val events = mutableListOf<NoteEvent>()
        val chordEvents = HashMap<String, MutableList<NoteEvent>>()
        val slurGroups = HashMap<String, List<NoteEvent>>()
        val offset = HashMap<Pair<String, Int>, Int>()
        for ((sysId, sysStaves) in staves.groupBy { it.systemId }) {
            // Onsets restart at 0 for each system, and measure i of every staff in a system starts
            // at the same tick. That tick sums the longest expected length of each earlier measure
            // across the system's staves. If measure 0 expects 1920 on one staff and 1440 on
            // another, measure 1 starts at 1920.
            val idxs = sysStaves.flatMap { st -> measureSpans.getValue(st.staffId).map { it.first } }.distinct().sorted()
            var cum = 0
            for (i in idxs) {
                offset[sysId to i] = cum
                cum += sysStaves.filter { meta.containsKey(it.staffId to i) }.map { meta.getValue(it.staffId to i).expected }.maxOrNull() ?: 0
            }
        }
        // An unknown clef name uses the treble base index.
        fun baseIdxFor(clef: String) = BASE_INDEX.getOrElse(clef) { BASE_INDEX.getValue("treble") }
        // Diatonic steps above the clef's base: a line position of 3.5 gives (4 - 3.5) * 2 = 1
        // step.
        fun relSteps(st: Staff, x: Float, y: Float) = ((4.0 - st.yToLinePos(x, y)) * 2.0).roundToInt()

        var nid = 0
        for (st in staves) {
            for ((i, x0, x1) in measureSpans.getValue(st.staffId)) {
                val local = mutableListOf<LocalEvent>()
                for (c in assem.chords) if (c.staff === st && c.x >= x0 && c.x < x1) local.add(LocalEvent("chord", c, null, null, c.x))
                for (rr in assem.rests) if (rr.staff === st && rr.x >= x0 && rr.x < x1) local.add(LocalEvent("rest", null, rr, null, rr.x))
                for (gr in assem.graces) if (gr.staff === st && gr.x >= x0 && gr.x < x1) local.add(LocalEvent("grace", null, null, gr, gr.x))
                local.sortBy { it.x }
                val m = meta.getValue(st.staffId to i)
                val onset0 = offset.getValue(st.systemId to i)
                var onset = onset0
                // Accidentals seen in this measure, keyed by letter and octave. They override the
                // key for later heads of the same pitch and reset with each new measure.
                val alterMem = HashMap<Pair<String, Int>, Int>()
                for (ev in local) when (ev.kind) {
                    "grace" -> {
                        // A grace note reads remembered accidentals but never sets them. It takes
                        // the current onset without advancing it.
                        val g = ev.grace!!
                        val idx = baseIdxFor(m.clef) + relSteps(st, g.x, g.y)
                        val (step, oct) = pitchOf(idx)
                        val alter = alterMem[step to oct] ?: keyAlter(step, st.keyFifths)
                        val ne = newEvent(
                            "n${nid++}", st, "grace", g.x, g.y, g.confidence, i, g.bbox.toFloatArray(),
                            sourceIds = listOf(g.det.detId)
                        )
                        ne.step = step; ne.octave = oct; ne.alter = alter; ne.writtenStep = step; ne.pitch = pitchString(step, alter, oct); ne.durationType = "grace"; ne.durationTicks = 0
                        ne.onsetTick = onset; ne.warnings.add("grace_duration_zero")
                        events.add(ne)
                    }
                    "chord" -> {
                        val c = ev.chord!!
                        // All heads of a chord share one onset and one tick length, and the onset
                        // advances once after the chord.
                        val ticks = c.durationTicks
                        for ((hi, h) in c.heads.withIndex()) {
                            val idx = baseIdxFor(m.clef) + relSteps(st, h.det.cx, h.det.cy)
                            val (step, oct) = pitchOf(idx)
                            val alter = when {
                                // An explicit accidental takes precedence and is remembered for
                                // the rest of the measure.
                                h.accidental != null -> h.accidentalAlter.also { alterMem[step to oct] = it }
                                alterMem.containsKey(step to oct) -> alterMem.getValue(step to oct)
                                else -> keyAlter(step, st.keyFifths)
                            }
                            val pitch = pitchString(step, alter, oct)
                            val ne = newEvent(
                                "n${nid++}", st, "note", h.det.cx, h.det.cy, c.confidence, i, h.det.bbox,
                                sourceIds = listOf(h.det.detId)
                            )
                            ne.step = step; ne.octave = oct; ne.alter = alter; ne.writtenStep = step
                            ne.durationType = c.durationType; ne.durationTicks = ticks; ne.dots = c.dots; ne.beamLevels = c.beamLevels
                            ne.accidental = h.accidental; ne.chordId = c.chordId; ne.chordIndex = hi; ne.chordSize = c.heads.size
                            ne.pitch = pitch; ne.stemDirection = c.stem?.direction; ne.onsetTick = onset
                            if (!m.valid) { ne.confidence = min(ne.confidence, 0.45f); ne.warnings.add("measure_duration_mismatch") }
                            // clef_assumed_treble is added when no clef was detected anywhere on
                            // this staff.
                            if ((ctx.clefs[st.staffId] ?: emptyList()).isEmpty()) ne.warnings.add("clef_assumed_treble")
                            if (st.keyConfidence < 0.5f) ne.warnings.add("key_sign_low_confidence")
                            events.add(ne)
                            chordEvents.getOrPut(c.chordId) { mutableListOf() }.add(ne)
                        }
                        // Stores the chord's note events so slur ends can be matched below.
                        slurGroups[c.chordId] = chordEvents[c.chordId] ?: mutableListOf()
                        onset += ticks
                    }
                    else -> {
                        val rr = ev.rest!!
                        // A whole rest in a whole-rest measure lasts the full measure, such as
                        // 1440 ticks in 3/4. Other rests keep their own ticks.
                        val ticks = if (m.wholeRest && rr.durationType == "whole") m.expected else rr.durationTicks
                        val ne = newEvent("n${nid++}", st, "rest", rr.x, rr.y, rr.confidence, i, rr.bbox.toFloatArray(), sourceIds = listOf(rr.det.detId))
                        ne.durationType = rr.durationType; ne.durationTicks = ticks; ne.dots = rr.dots; ne.onsetTick = onset
                        if (!m.valid) { ne.confidence = min(ne.confidence, 0.45f); ne.warnings.add("measure_duration_mismatch") }
                        events.add(ne); onset += ticks
                    }
                }
            }
        }

        // 连音线/连线：左右和弦音高一致则按连音线处理（同小节合并时值），否则标记为连线
        val ties = mutableListOf<Map<String, Any>>()
        // Only slurs with both ends on chords that produced notes are handled. Equal sorted pitch
        // lists make a tie; otherwise both ends get slur marks. A note already marked at the other
        // end becomes "both".
        for (sl in assem.slurs) {
            val l = sl.left ?: continue; val r = sl.right ?: continue
            val lEvents = slurGroups[l.chordId] ?: emptyList()
            val rEvents = slurGroups[r.chordId] ?: emptyList()
            if (lEvents.isEmpty() || rEvents.isEmpty()) continue
            val lPitches = lEvents.mapNotNull { it.pitch }.sorted()
            val rPitches = rEvents.mapNotNull { it.pitch }.sorted()
            if (lPitches.isEmpty() || lPitches != rPitches) {
                for (e in lEvents) e.slur = if (e.slur == null) "start" else "both"
                for (e in rEvents) e.slur = if (e.slur == null) "stop" else "both"
                continue
            }
            // Each left note ties to every right note with the same pitch string, which includes
            // letter, accidental and octave.
            for (eA in lEvents) for (eB in rEvents) {
                if (eA.pitch != eB.pitch) continue
                eA.tie = if (eA.tie == null) "start" else "both"
                eB.tie = if (eB.tie == null) "stop" else "both"
                // Within one measure, the right note's ticks move into the left note and the right
                // note leaves the event list, pointing back through mergedInto. For example, 480
                // plus 240 gives a 720-tick start note. Across measures both notes stay and are
                // flagged.
                if (eA.measureIndex == eB.measureIndex) {
                    eA.durationTicks += eB.durationTicks
                    eB.mergedInto = eA.noteId; eB.durationTicks = 0; events.remove(eB)
                    ties.add(mapOf("start" to eA.noteId, "end" to eB.noteId, "merged" to true, "ticks" to eA.durationTicks))
                } else {
                    eA.warnings.add("tie_across_measure_kept_split"); eB.warnings.add("tie_across_measure_kept_split")
                    ties.add(mapOf("start" to eA.noteId, "end" to eB.noteId, "merged" to false, "ticks" to (eA.durationTicks + eB.durationTicks)))
                }
            }
        }

        // Measures
        val measures = mutableListOf<Measure>(); var idx = 0
        // Measure ids run m0, m1, and so on across all staves in order. Event ids are read after
        // tie merging.
        for (st in staves) for ((i, x0, x1) in measureSpans.getValue(st.staffId)) {
            val m = meta.getValue(st.staffId to i)
            val eids = events.filter { it.staffId == st.staffId && it.measureIndex == i }.map { it.noteId }
            // Filled ticks sum the non-grace events still present, so a merged tie counts once
            // through its start note. Whole-rest measures count as full.
            val filled = if (m.wholeRest) m.expected else events.filter { it.staffId == st.staffId && it.measureIndex == i && it.kind != "grace" }.sumOf { it.durationTicks }
            val onset = offset.getValue(st.systemId to i)
            measures.add(
                Measure(
                    "m${idx++}", i, st.staffId, st.systemId, x0, x1,
                    onset, onset + m.expected, m.expected, filled, m.valid, m.conf, eids.toMutableList(), m.meter, m.clef
                ).also { if (!m.valid) it.warnings.add("duration_mismatch") }
            )
        }

        // staves 信息
        val main = staves[0]
        // Per-staff summary with values rounded by round3 and round2. Each staff is read as having
        // five lines, indexed 0..4.
        val staffInfo = staves.map { st ->
            linkedMapOf(
                "id" to st.staffId, "system_id" to st.systemId, "clef" to st.clef,
                "key_sig" to st.keyFifths, "key_sign" to st.keySign, "key_confidence" to round3(st.keyConfidence),
                "time_sig" to listOf(st.timeSig.first, st.timeSig.second), "time_confidence" to round3(st.timeConfidence),
                "space" to round3(st.space), "x0" to round2(st.x0), "x1" to round2(st.x1),
                "lines" to (0 until 5).map { listOf(round2(st.lines[it].x0), round2(st.lines[it].yAt(st.lines[it].x0))) },
                "line_curves" to (0 until 5).map { st.lines[it].polyline() }
            )
        }

        // ppq 480 matches the tick scale used here: a quarter of the 1920-tick whole note. The
        // overall clef, key and time confidences come from the first staff.
        val scoreMeta = linkedMapOf<String, Any>(
            "ppq" to PPQ,
            "noteheads_total" to assem.noteheadsTotal, "noteheads_used" to assem.noteheadsUsed,
            "ties" to ties,
            "clef_confidence" to round3(main.clefConfidence), "key_confidence" to round3(main.keyConfidence),
            "time_confidence" to round3(main.timeConfidence), "time_source" to main.timeSource
        )

        // The score's meter is the first measure's meter, falling back to the main meter when
        // there are no measures.
        return Score(
            clef = main.clef,
            keySig = main.keyFifths,
            timeSig = measures.firstOrNull()?.timeSig ?: mainTs,
            staffLines = staves.map { it.fiveY() }.toMutableList(),
            measures = measures,
            notes = events,
            unmatched = assem.unmatched.toMutableList(),
            staves = staffInfo.toMutableList(),
            meta = scoreMeta.toMutableMap()
        )
    }

    /**
     * Rounds to 3 decimals, sending halfway cases to the even neighbour via rint: 0.4567 becomes
     * 0.457.
     */
    private fun round3(v: Float): Float = Math.rint((v * 1000f).toDouble()).toFloat() / 1000f

    /**
     * Per-measure facts computed before events are built: the chosen meter, ticks a full measure
     * should hold, ticks found, whether they match within 2, confidence, extent, the clef in
     * force, and whether it is a whole-rest measure.
     */
    private data class MeasureMeta(val meter: Pair<Int, Int>, val expected: Int, val actual: Int, val valid: Boolean, val conf: Float, val x0: Float, val x1: Float, val clef: String, val wholeRest: Boolean)

    /**
     * Clef positions per staff id from assignClefs. clefForMeasure reads them, and so does the
     * assumed-clef warning.
     */
    private class Context(val clefs: Map<String, List<Pair<Float, String>>>)
}

/*
 * Finds the staves of a music score in a grayscale image and splits each staff into measures.
 * detectStaves upsamples small images, binarizes and deskews them, and then gathers staff-line
 * candidates from several detectors: horizontal-opening components, clustered thin fragments, and
 * row runs as a fallback. It filters, dedupes and stitches these candidates, maps their points
 * back to input coordinates, and groups them into five-line staves chained into systems.
 * reconstruct runs this first, then a barline-only fallback if no staff was found, then barline
 * assignment, then measure edges. StaffLine and Staff objects are changed in place (index,
 * systemId, barlineX, measureEdges), so that order of steps matters.
 */
package com.braratix.omr

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Classic staff-line detection + system grouping + barline assignment.
 * Lines are extracted directly from the binary ink mask.
 */
object Geometry {

    /**
     * Only staffsFromBarlines uses these classes, to estimate the staff spacing from notehead
     * heights.
     */
    private val HEAD_CLASSES = setOf("notehead_filled", "notehead_open")

    /**
     * debug is mutable so that reconstruct can add keys after detectStaves or the fallback has
     * filled it.
     */
    data class Result(val staves: List<Staff>, val debug: MutableMap<String, Any>)

    /**
     * An empty list gives 0. An even-sized list averages the two middle values, for example [1, 3,
     * 4, 10] gives 3.5.
     */
    fun median(values: List<Float>): Float {
        if (values.isEmpty()) return 0f
        val s = values.sorted()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2f
    }

    // ---------------------------------------------------------------- lines

    fun fitLine(points: List<Pair<Float, Float>>, index: Int): StaffLine? {
        // Needs at least 10 points. The degree follows the point count: 80 or more points give a
        // cubic, 40 to 79 a quadratic, and fewer a straight line.
        if (points.size < 10) return null
        val xs = FloatArray(points.size) { points[it].first }
        val ys = FloatArray(points.size) { points[it].second }
        val degree = when {
            points.size >= 80 -> 3
            points.size >= 40 -> 2
            else -> 1
        }
        val fit = PolyFit.fitLine(xs, ys, degree) ?: return null
        // expand lower degrees to cubic form (leading zero coefficients)
        val coef: FloatArray = when (degree) {
            1 -> floatArrayOf(0f, 0f, fit[0], fit[1])
            2 -> floatArrayOf(0f, fit[0], fit[1], fit[2])
            else -> fit
        }
        var poly = coef.toList()
        val resid = PolyFit.residualStd(poly, xs, ys)
        // A curved fit whose residual standard deviation exceeds 6 px is replaced by a straight
        // line through the same points. A linear fit is never replaced.
        if (resid > 6.0f && degree > 1) {
            val lin = PolyFit.fitLine(xs, ys, 1) ?: return null
            poly = listOf(0f, 0f, lin[0], lin[1])
        }
        return StaffLine(index = index, points = points, poly = poly)
    }

    /**
     * Lines with fewer than 10 points or an empty poly get a fixed residual of 3. This covers the
     * two-point lines made by staffsFromBarlines.
     */
    private fun fitResidual(line: StaffLine): Float =
        if (line.points.size < 10 || line.poly.isEmpty()) 3f
        else PolyFit.residualStd(line.poly,
            FloatArray(line.points.size) { line.points[it].first },
            FloatArray(line.points.size) { line.points[it].second })

    /**
     * For every second column of the component's bounding box, finds the longest vertical run of
     * pixels carrying label idx and emits (column, mean row of that run) as a sub-pixel point on
     * the line.
     */
    private fun extractPointsFromComponent(
        comps: Components, idx: Int, x: Int, bw: Int, y: Int, bh: Int
    ): List<Pair<Float, Float>> {
        val points = ArrayList<Pair<Float, Float>>()
        var col = x
        while (col < x + bw) {
            // vertical run of this column with the most component pixels (1-row gaps bridged)
            var bestStart = -1; var bestCount = 0; var bestSum = 0.0
            // lastRow starts far above the box so that the first labelled row always opens a run.
            var y0 = -1; var count = 0; var sum = 0.0; var lastRow = -10
            for (row in y until y + bh) {
                if (comps.labels[comps.width * row + col] == idx) {
                    if (y0 < 0) y0 = row
                    sum += row
                    count++
                    lastRow = row
                } else if (y0 >= 0 && row - lastRow > 1) {
                    if (count > bestCount) { bestCount = count; bestSum = sum; bestStart = y0 }
                    y0 = -1; count = 0; sum = 0.0
                }
            }
            // Closes a run still open at the bottom of the box.
            if (y0 >= 0 && count > bestCount) { bestCount = count; bestSum = sum; bestStart = y0 }
            if (bestStart >= 0) {
                // sub-pixel: mean row of the run
                points.add(col.toFloat() to (bestSum / bestCount).toFloat())
            }
            // Sampling every 2 px means a component must be about 20 px wide to reach fitLine's
            // 10-point minimum.
            col += 2
        }
        return points
    }

    /**
     * A horizontal opening with kernel klen (default max(21, 3% of width)) erases vertical strokes
     * and short marks. The surviving 8-connected components are kept as lines only if they are
     * long, low and flat. Label 0 is skipped.
     */
    private fun componentsToLines(mask: BinaryMask, imgW: Int, klen: Int? = null): List<StaffLine> {
        val h = mask.height
        val kernel = klen ?: max(21, (mask.width * 0.03f).roundToInt())
        val opened = ImageOps.openHorizontal(mask, kernel)
        val comps = ImageOps.connectedComponents8(opened)
        val out = ArrayList<StaffLine>()
        for (i in 1 until comps.stats.size) {
            val s = comps.stats[i] ?: continue
            // Example: with imgW 1000 a component must be at least 80 px wide, and with mask
            // height 1400 it must be at most 42 px tall. It also needs a width-to-height ratio of
            // at least 8.
            if (s.w < max(40f, imgW * 0.08f)) continue
            if (s.h > max(12f, h * 0.03f)) continue
            if (s.w.toFloat() / max(1, s.h) < 8.0f) continue
            val pts = extractPointsFromComponent(comps, i, s.x, s.w, s.y, s.h)
            if (pts.size < 5) continue
            // Every line gets index 0 here. mergeFragments later renumbers the lines from top to
            // bottom.
            val line = fitLine(pts, 0) ?: continue
            out.add(line)
        }
        return out
    }

    // ------------------------------- polyline: rotated / curved / broken staves

    /** Keeps only short vertical ink runs (at most ~1.2% of the width) so thick
     *  glyphs drop out and thin staff lines remain; thinFragments() labels the
     *  result with 8-connectivity. */
    private fun thinMask(mask: BinaryMask, imgW: Int): BinaryMask {
        val w = mask.width; val h = mask.height
        val hg = max(3, (w * 0.012f).roundToInt())
        val out = ByteArray(w * h)
        for (x in 0 until w) {
            var y = 0
            while (y < h) {
                if (mask.data[y * w + x] == 0.toByte()) { y++; continue }
                var j = y
                while (j < h && mask.data[j * w + x] != 0.toByte()) j++
                if (j - y in 1..hg) for (k in y until j) out[k * w + x] = 1
                y = j
            }
        }
        return BinaryMask(w, h, out)
    }

    /**
     * The thresholds are looser than in componentsToLines: width at least max(24, 3% of imgW) and
     * height at most max(10, 6% of height). This lets short or tilted pieces survive until
     * clusterPolylines joins them.
     */
    private fun thinFragments(mask: BinaryMask, imgW: Int): List<StaffLine> {
        val h = mask.height
        val thin = thinMask(mask, imgW)
        val comps = ImageOps.connectedComponents8(thin)
        val out = ArrayList<StaffLine>()
        val minW = max(24, (imgW * 0.03f).roundToInt())
        val maxH = max(10, (h * 0.06f).roundToInt())
        for (i in 1 until comps.stats.size) {
            val s = comps.stats[i] ?: continue
            if (s.w < minW || s.h > maxH) continue
            val pts = extractPointsFromComponent(comps, i, s.x, s.w, s.y, s.h)
            if (pts.size < 6) continue
            val line = fitLine(pts, 0) ?: continue
            out.add(line)
        }
        return out
    }

    /**
     * Two fragments belong together in one of two cases. If they are separated horizontally, the y
     * values at their facing ends must agree. If they overlap, the y values at the middle of the
     * overlap must be within 3 px.
     */
    private fun samePolyline(a: StaffLine, b: StaffLine, imgW: Int): Boolean {
        val gap = max(a.x0, b.x0) - min(a.x1, b.x1)
        if (gap > 0f) {
            // The allowed gap is max(12, 6% of imgW). The y tolerance grows with the gap: a 40 px
            // gap allows 40 × 0.25 + 4 = 14 px.
            if (gap > max(12f, imgW * 0.06f)) return false
            // If a ends before b starts, a's right end is compared with b's left end. Otherwise b
            // lies to the left, and b's right end is compared with a's left end.
            val (l, r) = if (a.x1 < b.x0) (a.x1 to b.x0) else (a.x0 to b.x1)
            return abs(a.yAt(l) - b.yAt(r)) <= gap * 0.25f + 4f
        }
        val ovl = min(a.x1, b.x1) - max(a.x0, b.x0)
        if (ovl < 0f) return false
        val xm = (max(a.x0, b.x0) + min(a.x1, b.x1)) / 2f
        return abs(a.yAt(xm) - b.yAt(xm)) <= 3f
    }

    /** Cluster thin line fragments into whole staff lines despite rotation /
     *  per-staff tilt / mild curvature; re-fits ONE curve through the pooled
     *  points of each cluster. */
    private fun clusterPolylines(mask: BinaryMask, imgW: Int): List<StaffLine> {
        val frags = thinFragments(mask, imgW)
        if (frags.isEmpty()) return emptyList()
        val n = frags.size
        // This is a union-find forest over fragment indices. Every pair is tested, so the cost
        // grows with the square of the fragment count.
        val par = IntArray(n) { it}
        fun find(i0: Int): Int {
            var i = i0
            // Path halving: each step links a node to its grandparent, which shortens later
            // lookups.
            while (par[i] != i) { par[i] = par[par[i]]; i = par[i] }
            return i
        }
        for (i in 0 until n) for (j in i + 1 until n)
            if (samePolyline(frags[i], frags[j], imgW)) {
                val ri = find(i); val rj = find(j); if (ri != rj) par[rj] = ri
            }
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        for (i in 0 until n) groups.getOrPut(find(i)) { ArrayList() }.add(i)
        val lines = ArrayList<StaffLine>()
        val minSpan = max(30, (imgW * 0.12f).roundToInt())
        for (idx in groups.values) {
            val pts = ArrayList<Pair<Float, Float>>()
            for (i in idx) pts.addAll(frags[i].points)
            val byX = HashMap<Int, MutableList<Float>>()
            // The pooled points are bucketed by rounded x and reduced to the median y per column.
            // This way overlapping fragments give one point per column, not stacked duplicates.
            for ((x, y) in pts) byX.getOrPut(x.roundToInt()) { ArrayList() }.add(y)
            val canon = byX.entries.sortedBy { it.key }
                .map { it.key.toFloat() to median(it.value) }
            // Clusters covering fewer than 20 columns, or spanning less than max(30, 12% of imgW)
            // px horizontally, are discarded.
            if (canon.size < 20 || canon.last().first - canon.first().first < minSpan) continue
            lines.add(fitLine(canon, 0) ?: continue)
        }
        if (lines.isNotEmpty()) {
            val xmid = median(lines.map { (it.x0 + it.x1) / 2f })
            // sortedBy makes a new list but shares its elements. The indices therefore follow
            // vertical order at the median midpoint, while the returned list keeps the cluster
            // order.
            lines.sortedBy { it.yAt(xmid) }.forEachIndexed { i, ln -> ln.index = i }
        }
        return lines
    }

    // ------------------------------------------------- row-run detector

    private fun crosses(a: StaffLine, b: StaffLine, x0: Float, x1: Float, n: Int = 5): Boolean {
        // Samples the two curves at n evenly spaced x values (for n = 5: at 0, 25, 50, 75 and 100%
        // of the span). Returns true when the sign of their y difference flips between
        // neighbouring samples, meaning the lines swap vertical order.
        var prev: Float? = null
        for (i in 0 until n) {
            val x = x0 + (x1 - x0) * i / max(1, n - 1)
            val d = a.yAt(x) - b.yAt(x)
            if (prev != null && prev * d < 0f) return true
            prev = d
        }
        return false
    }

    /** Rows holding a long horizontal ink run are taken as staff-line rows;
     *  each band of consecutive such rows yields one line candidate. */
    private fun rowRunLines(mask: BinaryMask, imgW: Int): List<StaffLine> {
        // A row is hot when its longest horizontal ink run reaches max(50, 12% of imgW). Each band
        // of consecutive hot rows gives one line, so a staff line several pixels thick still
        // yields a single candidate.
        val w = mask.width; val h = mask.height
        val minRun = max(50, (imgW * 0.12f).roundToInt())
        val hot = BooleanArray(h)
        for (y in 0 until h) {
            var run = 0; var best = 0
            val off = y * w
            for (x in 0 until w) {
                if (mask.data[off + x] != 0.toByte()) { run++; if (run > best) best = run } else run = 0
            }
            hot[y] = best >= minRun
        }
        // group consecutive hot rows into bands
        val bands = ArrayList<IntArray>() // [y0, y1]
        var y = 0
        while (y < h) {
            if (!hot[y]) { y++; continue }
            var g = y
            while (g + 1 < h && hot[g + 1]) g++
            bands.add(intArrayOf(y, g)); y = g + 1
        }
        val out = ArrayList<StaffLine>()
        for ((by0, by1) in bands) {
            // bounding x span of ink in the band
            var xs = w; var xe = -1
            for (x in 0 until w) {
                var any = false
                for (yy in by0..by1) if (mask.data[yy * w + x] != 0.toByte()) { any = true; break }
                if (any) { if (x < xs) xs = x; if (x > xe) xe = x }
            }
            if (xe < 0) continue
            // per-column mean ink y -> polyline pts
            val pts = ArrayList<Pair<Float, Float>>()
            var x = xs
            while (x <= xe) {
                var sum = 0.0; var cnt = 0
                // The point for each sampled column is the mean row of the inked pixels inside the
                // band. Columns with no ink in the band are skipped.
                for (yy in by0..by1) if (mask.data[yy * w + x] != 0.toByte()) { sum += yy; cnt++ }
                if (cnt > 0) pts.add(x.toFloat() to (sum / cnt).toFloat())
                x += 2
            }
            if (pts.size < 5) continue
            out.add(fitLine(pts, 0) ?: continue)
        }
        return out
    }

    /**
     * Lines are visited top to bottom. A candidate counts as a duplicate of the first kept line
     * that overlaps it horizontally and lies within tol px of it at the middle of the overlap. The
     * duplicate with more points takes over that slot in the kept list.
     */
    private fun dedupeLines(lines: List<StaffLine>, tol: Float = 3f): List<StaffLine> {
        if (lines.isEmpty()) return emptyList()
        val kept = ArrayList<StaffLine>()
        for (cand in lines.sortedBy { it.yAt((it.x0 + it.x1) / 2f) }) {
            var dup = -1
            for (i in kept.indices) {
                val k = kept[i]
                val ovl = min(cand.x1, k.x1) - max(cand.x0, k.x0)
                if (ovl <= 0f) continue
                val xm = (max(cand.x0, k.x0) + min(cand.x1, k.x1)) / 2f
                if (abs(cand.yAt(xm) - k.yAt(xm)) <= tol) { dup = i; break }
            }
            if (dup < 0) kept.add(cand)
            else if (cand.points.size > kept[dup].points.size) kept[dup] = cand
        }
        return kept
    }

    /** Stitch fragments of the same staff line. */
    private fun mergeFragments(lines: List<StaffLine>, maxGap: Float = 8f): List<StaffLine> {
        if (lines.isEmpty()) return emptyList()
        // All lines are compared at one shared x, the mean of their midpoints. Each sorted line is
        // measured against the last merged run, so a chain of fragments each within maxGap
        // collapses into one line.
        val xm = lines.map { (it.x0 + it.x1) / 2f }.average().toFloat()
        val lines2 = lines.sortedBy { it.yAt(xm) }
        val runs = ArrayList<StaffLine>()
        for (ln in lines2) {
            if (runs.isEmpty()) { runs.add(ln); continue }
            val last = runs.last()
            if (abs(ln.yAt(xm) - last.yAt(xm)) <= maxGap) {
                val pts = ArrayList<Pair<Float, Float>>(last.points.size + ln.points.size)
                pts.addAll(last.points); pts.addAll(ln.points)
                pts.sortBy { it.first }
                // The merged points are refitted with the run's index. If the refit fails, the run
                // keeps its earlier fit and the new fragment's points are dropped.
                val refit = fitLine(pts, runs.size - 1)
                if (refit != null) runs[runs.size - 1] = refit
            } else runs.add(ln)
        }
        runs.forEachIndexed { i, l -> l.index = i }
        return runs
    }

    // ---------------------------------------------------------------- systems

    /** (space, xLeft, xRight) for 5 ordered lines, else null. */
    private fun staffFromGroup(cand: List<StaffLine>, imgW: Int): Triple<Float, Float, Float>? {
        // The five lines are measured only over their common span, which must cover at least 18%
        // of imgW. The lines must be in top-to-bottom order at its center, and every gap must
        // exceed 2 px.
        val xLeft = cand.maxOf { it.x0 }
        val xRight = cand.minOf { it.x1 }
        if (xRight - xLeft < 0.18f * imgW) return null
        val xm = (xLeft + xRight) / 2f
        val ys = cand.map { it.yAt(xm) }
        val gaps = (0 until 4).map { ys[it + 1] - ys[it] }
        if ((gaps.minOrNull() ?: 0f) <= 2.0f) return null
        // Example: gaps 10, 10, 11 and 12 give a space of 10.5 and a max/min ratio of 1.2. That
        // passes the 1.6 limit, provided the space lies between 3 and max(20, 12% of imgW).
        val space = median(gaps)
        if (space < 3.0f || space > max(20f, 0.12f * imgW)) return null
        if ((gaps.maxOrNull() ?: 1f) / max(1e-6f, gaps.minOrNull() ?: 1f) > 1.6f) return null
        for (i in 0 until 4) if (crosses(cand[i], cand[i + 1], xLeft, xRight)) return null
        return Triple(space, xLeft, xRight)
    }

    /**
     * Builds the midline of a and b from 13 evenly spaced samples over their shared span, which
     * must be at least 20 px. 13 points clear fitLine's 10-point minimum but stay under 40, so the
     * result is a straight line.
     */
    private fun synthBetween(a: StaffLine, b: StaffLine, index: Int): StaffLine? {
        val xl = max(a.x0, b.x0); val xr = min(a.x1, b.x1)
        if (xr - xl < 20f) return null
        val pts = (0 until 13).map {
            val x = xl + (xr - xl) * it / 12f
            x to (0.5f * (a.yAt(x) + b.yAt(x)))
        }
        return fitLine(pts, index)
    }

    private fun groupStaves(lines: List<StaffLine>, imgW: Int): List<Staff> {
        // Lists with more than 18 lines are cut to the 18 with the most points. This caps the
        // five-deep search at C(18,5) = 8568 groups.
        if (lines.size < 4) return emptyList()
        val cand = lines.sortedBy { it.yAt((it.x0 + it.x1) / 2f) }.let { l ->
            if (l.size > 18) l.sortedByDescending { it.points.size }.take(18)
                .sortedBy { it.yAt((it.x0 + it.x1) / 2f) } else l
        }
        val n = cand.size
        val used = BooleanArray(n)
        val staves = ArrayList<Staff>()

        // 5-line groups
        for (a in 0 until n - 4) for (b in a + 1 until n - 3) for (c in b + 1 until n - 2)
            for (d in c + 1 until n - 1) for (e in d + 1 until n) {
                val idxs = intArrayOf(a, b, c, d, e)
                // The search is greedy in index order. The first valid group claims its lines, and
                // its lines need not be adjacent in cand.
                if (idxs.any { used[it] }) continue
                val group = listOf(cand[a], cand[b], cand[c], cand[d], cand[e])
                val (space, xL, xR) = staffFromGroup(group, imgW) ?: continue
                for (i in idxs) used[i] = true
                // This overwrites index on the shared StaffLine objects to 0..4 within the staff.
                group.forEachIndexed { i, ln -> ln.index = i }
                // Confidence is 1 minus the mean residual divided by 4, with a floor of 0.2.
                // Example: a mean residual of 1 gives 0.75, and any mean above 3.2 gives 0.2.
                val conf = max(0.2f,
                    1f - min(1f, group.map { abs(fitResidual(it)) }.average().toFloat()
                        / 4f))
                staves.add(Staff("S${staves.size}", group, space, xL, xR,
                    linesConf = conf, spaceConfidence = conf))
            }

        // 4-line groups with geometric synthesis
        for (a in 0 until n - 3) {
            // Only four adjacent unused lines are tried here. The pattern sought is one missing
            // interior line, so the middle gap must be 1.6 to 2.4 times the mean outer gap.
            // Example: gaps 10, 20 and 10 pass.
            val idxs = intArrayOf(a, a + 1, a + 2, a + 3)
            if (idxs.any { used[it] }) continue
            val group = listOf(cand[a], cand[a + 1], cand[a + 2], cand[a + 3])
            val xL = group.maxOf { it.x0 }; val xR = group.minOf { it.x1 }
            if (xR - xL < 0.18f * imgW) continue
            val ys = group.map { it.yAt((xL + xR) / 2f) }
            val gp = (0 until 3).map { ys[it + 1] - ys[it] }
            val baseV = 0.5f * (gp[0] + gp[2])
            if (baseV < 3f || gp[1] < 1.6f * baseV || gp[1] > 2.4f * baseV) continue
            if (max(gp[0], gp[2]) /
                max(1e-6f, min(gp[0], gp[2])) > 1.3f) continue
            val mid = synthBetween(group[1], group[2], 2) ?: continue
            val five = listOf(group[0], group[1], mid, group[2], group[3])
            // The lines are marked used only after the middle line was successfully synthesized.
            for (i in idxs) used[i] = true
            val space = max(3.0f, median(listOf(gp[0], gp[1] / 2f, gp[2])))
            val conf = max(0.2f, 1f - min(1f,
                five.map { abs(fitResidual(it)) }.average().toFloat() / 4f))
            staves.add(Staff("S${staves.size}", five, space, xL, xR,
                linesConf = conf, spaceConfidence = conf))
        }

        // A staff joins the system of the staff directly above when the vertical gap is under 6
        // times the larger space and their horizontal overlap exceeds 30% of the narrower width.
        // Example: with a space of 10, a gap under 60 px joins.
        val ordered = staves.sortedBy { it.topY }
        // system grouping: connect a staff to the one above when gap is small
        var gkey = 0
        for ((i, s) in ordered.withIndex()) {
            val near = if (i > 0) {
                val above = ordered[i - 1]
                val gap = s.topY - above.bottomY
                gap < 6f * max(s.space, above.space) &&
                    min(s.x1, above.x1) - max(s.x0, above.x0) >
                    0.3f * min(s.x1 - s.x0, above.x1 - above.x0)
            } else false
            if (near) s.systemId = ordered[i - 1].systemId
            else s.systemId = "SYS${gkey++}"
        }
        // staffId follows creation order in staves, not the top-to-bottom order used for systems.
        staves.forEachIndexed { i, s -> s.staffId = "S$i" }
        return staves
    }

    // ---------------------------------------------------------------- detect

    fun detectStaves(input: GrayImage): Result {
        // Scale and angle are captured by mapBackToInput, so they must be final before any line is
        // mapped back.
        var gray = input
        val h0 = input.height; val w0 = input.width
        var scale = 1.0f
        // Example: a 300×800 image is upsampled to 600×1600. An image whose longer side is under
        // 160 px is left at its size.
        if (minOf(h0, w0) < 420 && maxOf(h0, w0) >= 160) {
            scale = 2.0f
            gray = ImageOps.resizeGray(input, (w0 * scale).roundToInt(), (h0 * scale).roundToInt())
        }
        val w = gray.width

        // The first binarization only feeds skew estimation. The mask is rebuilt from the rotated
        // gray image so that staff lines run horizontally for the horizontal opening and the
        // row-run detector.
        var bin = ImageOps.binarizeInk(gray)
        val angle = ImageOps.estimateSkewAngle(bin)
        val deskewed = if (angle == 0f) gray.copy() else ImageOps.rotateGray(gray, angle)
        bin = ImageOps.binarizeInk(deskewed)
        val dh = deskewed.height; val dw = deskewed.width

        var method = "components"
        fun collect(useRowRuns: Boolean): List<StaffLine> {
            val list = ArrayList<StaffLine>()
            // Kernels of 3%, 2% and 1.2% of width (at least 9 px) are used. Shorter kernels keep
            // shorter or slightly tilted segments, and the overlapping results are collapsed by
            // dedupeLines.
            for (frac in floatArrayOf(0.03f, 0.02f, 0.012f)) {
                val k = max(9, (w * frac).roundToInt())
                list.addAll(componentsToLines(bin, w, k))
            }
            // polyline clustering: thin-line fragments pooled into staff
            // lines despite rotation / per-staff tilt / curvature
            list.addAll(clusterPolylines(bin, w))
            if (useRowRuns) list.addAll(rowRunLines(bin, w))
            val filtered = list.filter { fitResidual(it) < 9.0f }
            val deduped = dedupeLines(filtered)
            return mergeFragments(deduped)
        }

        // Undoes the rotation, then the upscaling, and refits the curve on the mapped points. If
        // the refit fails, the previous poly stays.
        fun mapBackToInput(line: StaffLine) {
            val mapped = line.points.map { (x, y) ->
                val (bx, by) = ImageOps.mapPointBack(x, y, -angle, dw, dh)
                val nx = if (scale != 1.0f) bx / scale else bx
                val ny = if (scale != 1.0f) by / scale else by
                nx to ny
            }
            line.points = mapped
            line.poly = fitLine(mapped, line.index)?.poly ?: line.poly
        }

        var lines = collect(false)
        lines.forEach { mapBackToInput(it) }
        // groupStaves runs on lines already mapped back, so the staves are in input-image
        // coordinates.
        var staves = groupStaves(lines, w0)

        // row-run fallback: tried only when no staff was grouped from the
        // component lines, and used only when it yields staves
        if (staves.isEmpty()) {
            val rowLines = collect(true)
            rowLines.forEach { mapBackToInput(it) }
            val rowStaves = groupStaves(rowLines, w0)
            if (rowStaves.isNotEmpty()) {
                method = "row_runs"
                lines = rowLines
                staves = rowStaves
            }
        }

        // The values are rounded for the debug output: the angle to 3 decimals, line y to 1 and
        // spaces to 2.
        val debug = mutableMapOf<String, Any>(
            "skew_angle" to (angle * 1000f).roundToInt() / 1000f,
            "line_method" to method,
            "line_candidates" to lines.size,
            "staff_count" to staves.size,
            "scale" to scale,
            "line_ys" to lines.map { (it.yAt((it.x0 + it.x1) / 2f) * 10f).roundToInt() / 10f },
            "spaces" to staves.map { (it.space * 100f).roundToInt() / 100f },
        )
        return Result(staves, debug)
    }

    // ------------------------------------------------------------ barlines

    private fun overlap(a0: Float, a1: Float, b0: Float, b1: Float) =
        maxOf(0f, minOf(a1, b1) - maxOf(a0, b0))

    /**
     * A barline detection is added to every staff whose extended vertical range (0.8 space beyond
     * top and bottom) covers at least 45% of the detection's height, and whose x range (plus 2
     * spaces) contains its center. A barline spanning a whole system therefore lands on each
     * staff. The returned count is taken before dedupe.
     */
    fun assignBarlines(staves: List<Staff>, dets: List<Detection>): Int {
        var assigned = 0
        for (det in dets) {
            if (det.cls != "barline") continue
            for (staff in staves) {
                if (overlap(det.y0, det.y1,
                        staff.topY - 0.8f * staff.space,
                        staff.bottomY + 0.8f * staff.space) < det.h * 0.45f) continue
                if (det.cx < staff.x0 - 2.0f * staff.space ||
                    det.cx > staff.x1 + 2.0f * staff.space) continue
                staff.barlineX.add(det.cx)
                assigned++
            }
        }
        for (staff in staves) {
            val xs = staff.barlineX.sorted()
            staff.barlineX.clear()
            staff.barlineX.addAll(dedupeXs(xs, 0.9f * staff.space))
        }
        return assigned
    }

    /**
     * The input must be sorted. Each x is compared only with the last kept value. Example: with
     * tol 5, the values 0, 4 and 8 become 0 and 8.
     */
    private fun dedupeXs(xs: List<Float>, tol: Float): List<Float> {
        val out = ArrayList<Float>()
        for (x in xs) if (out.isEmpty() || abs(x - out.last()) > tol) out.add(x)
        return out
    }

    fun imageBarlines(gray: GrayImage, staves: List<Staff>): Int {
        val bin = ImageOps.binarizeInk(gray)
        val h = bin.height; val w = bin.width
        var added = 0
        for (staff in staves) {
            // Only staves that have no barline from the detections are scanned.
            if (staff.barlineX.isNotEmpty()) continue
            val top = max(0, (staff.topY - 0.2f * staff.space).toInt())
            val bot = min(h, (staff.bottomY + 0.2f * staff.space).toInt())
            if (bot <= top) continue
            // A column counts as barline ink when at least 88% of the band's rows are inked.
            // Example: a 50-row band needs 44 inked rows.
            val thresh = 0.88f * max(1, bot - top)
            val col = IntArray(w)
            for (y in top until bot) {
                val off = y * w
                for (x in 0 until w) if (bin.data[off + x] != 0.toByte()) col[x]++
            }
            var x = 0
            while (x < w) {
                if (col[x] < thresh) { x++; continue }
                var x1 = x
                while (x1 < w && col[x1] >= thresh) x1++
                if (x1 - x >= 2) {
                    val cx = (x + x1 - 1) / 2f
                    if (cx > staff.x0 + 0.3f * staff.space && cx < staff.x1 - 0.3f * staff.space) {
                        staff.barlineX.add(cx)
                        added++
                    }
                }
                x = x1
            }
            val xs = staff.barlineX.toList().sorted()
            staff.barlineX.clear()
            staff.barlineX.addAll(dedupeXs(xs, 0.9f * staff.space))
        }
        return added
    }

    /**
     * Edges always start at x0 and end at x1. A barline within 1 space of the left end or 0.5
     * space of the right end is dropped as coinciding with a staff end.
     */
    fun buildMeasureEdges(staves: List<Staff>) {
        for (staff in staves) {
            val edges = ArrayList<Float>()
            edges.add(staff.x0)
            for (x in staff.barlineX)
                if (x > staff.x0 + 1.0f * staff.space && x < staff.x1 - 0.5f * staff.space)
                    edges.add(x)
            edges.add(staff.x1)
            staff.measureEdges.clear()
            staff.measureEdges.addAll(dedupeXs(edges.sorted(), 0.9f * staff.space))
        }
        // Copy the inner edges of the staff with the most edges to the rest of its system.
        val systems = staves.groupBy { it.systemId }
        for (group in systems.values) {
            if (group.size < 2) continue
            // Ties go to the first staff in the group. Each other staff's own barlines are
            // replaced by the reference's inner edges between its own x0 and x1, and deduped with
            // a looser tolerance of 1.2 spaces.
            val ref = group.maxByOrNull { it.measureEdges.size } ?: continue
            for (staff in group) {
                if (staff === ref) continue
                val tol = 1.2f * staff.space
                val edges = ArrayList<Float>()
                edges.add(staff.x0)
                for (e in ref.measureEdges.drop(1).dropLast(1)) if (e > staff.x0 && e < staff.x1) edges.add(e)
                edges.add(staff.x1)
                staff.measureEdges.clear()
                staff.measureEdges.addAll(dedupeXs(edges.sorted(), tol))
            }
        }
    }

    // ---------------------------------------- barline-only fallback path

    private fun staffsFromBarlines(
        dets: List<Detection>, imgW: Int, imgH: Int
    ): Pair<List<Staff>, MutableMap<String, Any>> {
        // Each barline taller than 8 px is assumed to span exactly one staff, so its height
        // divided by 4 is taken as the staff space. The median notehead height, when present,
        // rejects spaces outside 0.55 to 2.2 times that height.
        val bars = dets.filter { it.cls == "barline" && it.h > 8.0f }
        val noteheads = dets.filter { it.cls in HEAD_CLASSES }
        val debug = mutableMapOf<String, Any>("candidates" to bars.size, "accepted" to 0)
        if (bars.isEmpty()) return emptyList<Staff>() to debug
        val med = if (noteheads.isNotEmpty()) median(noteheads.map { it.h }) else 0f

        data class Scored(val score: Float, val y0: Float, val y1: Float, val space: Float)
        val cands = ArrayList<Scored>()
        for (b in bars) {
            if (b.h < 8) continue
            val space = b.h / 4.0f
            if (med > 0f && (space < 0.55f * med || space > 2.2f * med)) continue
            val near = noteheads.count { it.cy >= b.y0 - 1.5f * space && it.cy <= b.y1 + 1.5f * space }
            /**
             * The score is the share of noteheads within 1.5 spaces of the barline's span, minus
             * 1.5 times the relative deviation of the space from the notehead height. Example: 30
             * of 100 noteheads near and space/med = 1.2 give 0.3 − 0.3 = 0.
             */
            val score = near.toFloat() / max(1, noteheads.size) -
                1.5f * (if (med > 0f) abs(space / med - 1.0f) else 0f)
            cands.add(Scored(score, b.y0, b.y1, space))
        }
        cands.sortByDescending { it.score }
        val chosen = ArrayList<FloatArray>() // y0, y1, space
        for (c in cands) {
            // Best-scoring candidates are taken first. A candidate is skipped if it comes within
            // 0.5 space of one already chosen, and at most 12 are kept.
            if (chosen.any { !(c.y1 < it[0] - 0.5f * it[2]) && !(c.y0 > it[1] + 0.5f * it[2]) }) continue
            chosen.add(floatArrayOf(c.y0, c.y1, c.space))
            if (chosen.size >= 12) break
        }
        chosen.sortBy { it[0] }
        val staves = chosen.mapIndexed { i, c ->
            val lines = (0 until 5).map { k -> val y = c[0] + k * c[2]
                // The synthetic lines are flat and span the full image width, with poly [0, y],
                // and each staff gets its own system.
                StaffLine(k, listOf(0f to y, imgW.toFloat() to y), listOf(0f, y)) }
            Staff("ST$i", lines, c[2], 0f, imgW.toFloat(), "SYS$i",
                linesConf = 0.45f, spaceConfidence = 0.4f)
        }
        debug["accepted"] = staves.size
        return staves to debug
    }

    // --------------------------------------------------------------- public

    fun reconstruct(gray: GrayImage, dets: List<Detection>): Result {
        // The debug map from detectStaves is kept and extended, and the fallback's own map is
        // nested under staff_fallback.
        var (staves, debug) = detectStaves(gray)
        if (staves.isEmpty()) {
            val (s2, dbg) = staffsFromBarlines(dets, gray.width, gray.height)
            staves = s2
            debug["staff_fallback"] = dbg
        }
        val assigned = assignBarlines(staves, dets)
        debug["barlines_assigned"] = assigned
        // Image-based barlines are searched only when no detection was assigned to any staff.
        if (assigned == 0) debug["barlines_image"] = imageBarlines(gray, staves)
        buildMeasureEdges(staves)
        return Result(staves, debug)
    }
}

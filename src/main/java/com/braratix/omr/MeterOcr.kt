/*
 * Reads the two stacked digits of a compound time signature from a grayscale page, one detected
 * meter box at a time. readMeter asks digitMasks for a top and a bottom digit mask. digitMasks
 * crops the box with padding, and inkPair turns the crop into a dark and a bright ink candidate.
 * segment scores each candidate, digitMasks keeps the best one, splits it at segment's row, and
 * norm scales each half to a fixed CW x CH mask. predict then runs the shared ONNX session on each
 * half, and close must be called to release that session.
 */
package com.braratix.omr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Compound time signature digit recognizer. Each meter box is contrast-stretched and split
 * at a single Otsu threshold into a dark and a bright ink candidate; the candidate with the
 * best {@code bands*2 - density*4} score from [segment] is split into top/bottom digit
 * masks, which are normalized and classified by an ONNX digit model.
 */
class MeterOcr(context: Context, modelAsset: String = "omr/models/meter_digit.onnx") : MeterRecognizer, AutoCloseable {

    /**
     * CW and CH are the width and height of every normalized digit mask, which predict feeds to
     * the model as a 1x1x56x40 tensor; THR is the 0..255 coverage cut used by norm.
     */
    companion object {
        const val CW = 40
        const val CH = 56
        private const val THR = 110
    }

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Created once in init and used by every predict call until close releases it.
     */
    private val session: OrtSession

    init {
        // The whole model asset is read into memory, and the session uses one intra-op thread.
        val bytes = context.assets.open(modelAsset).use { it.readBytes() }
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        session = opts.use { env.createSession(bytes, it) }
    }

    /**
     * Read the 2-digit compound meter for one meter box. Returns the digit tuple plus the
     * smaller of the two per-digit confidences, or {@code null} when the meter cannot be read.
     */
    override fun readMeter(gray: GrayImage, st: Staff, box: Detection): Triple<Int, Int, Float>? {
        val (top, bot) = digitMasks(gray, st, box)
        // Near-empty halves are rejected before inference, including the blank masks that
        // digitMasks and norm return when they cannot produce a digit.
        if (top.inkCount() < 20 || bot.inkCount() < 20) return null
        val (ta, ca) = predict(top)
        val (tb, cb) = predict(bot)
        // A predicted 0 in either position makes the meter unreadable.
        if (ta == 0 || tb == 0) return null
        // The reported confidence is the weaker of the two digits.
        return Triple(ta, tb, minOf(ca, cb))
    }

    // ---- fragment generation ----

    /**
     * Contrast-stretch the crop and split it at its Otsu threshold into two ink candidates:
     * dark ({@code <t}) and bright ({@code >= t}).
     */
    private fun inkPair(crop: GrayImage): List<BinaryMask> {
        val g = crop.data
        var mn = 255; var mx = 0
        // The mask with 0xFF reads each byte as 0..255 rather than as a signed value.
        for (v in g) { val iv = v.toInt() and 0xFF; if (iv < mn) mn = iv; if (iv > mx) mx = iv }
        if (mx - mn < 8) return emptyList() // no contrast: not a readable crop
        val total = crop.width * crop.height
        val stretched = ByteArray(total)
        val k = 255.0 / (mx - mn)
        // Example: mn=40 and mx=200 give k=1.59375, so a pixel of 120 maps to 127.5, which rounds
        // to 128.
        for (i in 0 until total) stretched[i] = (((g[i].toInt() and 0xFF) - mn) * k).roundToInt().coerceIn(0, 255).toByte()
        val stGray = GrayImage(crop.width, crop.height, stretched)
        val t = ImageOps.otsu(stGray)
        val dark = ByteArray(total); val bright = ByteArray(total)
        for (i in 0 until total) {
            val iv = stretched[i].toInt() and 0xFF
            // Every pixel lands in exactly one of the two masks, so the masks are complements of
            // each other.
            if (iv < t) dark[i] = 1 else bright[i] = 1
        }
        return listOf(BinaryMask(crop.width, crop.height, dark), BinaryMask(crop.width, crop.height, bright))
    }

    /**
     * Keep the 2 compound digit glyphs from one ink mask. Returns the glyph mask, the
     * top/bottom split row and a score of {@code bands*2 - density*4}.
     */
    private fun segment(b: BinaryMask, st: Staff, x0: Float, y0: Float): Triple<BinaryMask, Int, Float> {
        val w = b.width; val h = b.height
        // The input mask is copied so that erasing staff lines leaves it untouched.
        val m = b.data.copyOf()
        // Remove staff-line bands (+- small pad).
        val pad = maxOf(1, (st.space * 0.09f).roundToInt())
        for (x in 0 until w) for (line in st.lines) {
            // The staff line's y is evaluated at the page x and then converted to crop rows.
            val ly = (line.yAt(x0 + x) - y0).roundToInt()
            if (ly < 0 || ly >= h) continue
            for (yy in maxOf(0, ly - pad)..minOf(h - 1, ly + pad)) m[yy * w + x] = 0
        }
        // Anchor the top/bottom boundary at the staff mid, clamped to the middle band so a
        // tall detection still yields two usable halves.
        val anchor = (st.topY + st.bottomY) / 2f - y0
        // Example: with h=100 and an anchor of 20, the split is clamped up to 35.
        var split = minOf(maxOf(anchor, h * 0.35f), h * 0.65f).roundToInt()
        if (split <= 2 || split >= h - 2) split = h / 2
        val close = maxOf(3, (st.space * 0.45f).roundToInt())
        val out = ByteArray(w * h)
        var usedPieces = 0
        // The top and bottom bands are closed, labelled and filtered independently of each other.
        for ((y0r, y1r) in listOf(0 to split, split to h)) {
            val rb = ByteArray(w * (y1r - y0r))
            System.arraycopy(m, y0r * w, rb, 0, rb.size)
            val rm = BinaryMask(w, y1r - y0r, rb)
            val closed = ImageOps.closeVertical(rm, close)
            val cc = ImageOps.connectedComponents8(closed)
            val frags = mutableListOf<Pair<Int, Int>>()
            // Label 0 is skipped, and labels with null stats are skipped too.
            for (lab in 1 until cc.stats.size) {
                val s = cc.stats[lab] ?: continue
                // Components must have enough area, a height between 0.8 and 2.6 staff spaces, and
                // must not be thin while taller than one space.
                if (s.area < maxOf(10f, st.space * 0.03f * st.space)) continue
                if (s.h < st.space * 0.8f || s.h > st.space * 2.6f) continue
                if (s.w < maxOf(2f, st.space * 0.05f) && s.h > st.space * 1.0f) continue
                frags.add(s.area to lab)
            }
            if (frags.isEmpty()) continue
            usedPieces++
            val mx = frags.maxOf { it.first }
            for ((a, lab) in frags) {
                // Only fragments with at least 30% of the band's largest area are kept. Their
                // pixels come from the closed mask, so the closing fill is kept as well.
                if (a < mx * 0.30f) continue
                for (yy in 0 until closed.height) for (xx in 0 until w)
                    if (cc.labels[yy * w + xx] == lab) out[(y0r + yy) * w + xx] = 1
            }
        }
        val inkTotal = out.count { it.toInt() != 0 }
        // Example: both bands used with 20% ink gives 4 - 0.8 = 3.2, while one band with 5% ink
        // gives 2 - 0.2 = 1.8.
        val score = usedPieces * 2f - inkTotal * 4f / maxOf(1f, (w * h).toFloat())
        return Triple(BinaryMask(w, h, out), split, score)
    }

    // ---- geometry: top/bottom digit masks ----

    private fun digitMasks(gray: GrayImage, st: Staff, box: Detection): Pair<BinaryMask, BinaryMask> {
        // Example: st.space=20 gives a 4-pixel pad on each side, clipped to the image.
        val pad = maxOf(2, (st.space * 0.2f).roundToInt())
        val x0 = maxOf(0, box.x0.roundToInt() - pad); val y0 = maxOf(0, box.y0.roundToInt() - pad)
        val x1 = minOf(gray.width, box.x1.roundToInt() + pad); val y1 = minOf(gray.height, box.y1.roundToInt() + pad)
        if (x1 - x0 < 3 || y1 - y0 < 3) {
            val e = BinaryMask(CW, CH, ByteArray(CW * CH))
            return e to e
        }
        val crop = ImageOps.cropGray(gray, x0, y0, x1, y1)
        // Keep the candidate with the best segment score; ties keep the earlier one.
        var bestM: BinaryMask? = null; var bestSplit = -1; var bestScore = -1e9f
        // inkPair returns an empty list for a flat crop, which leaves bestM null.
        for (fm in inkPair(crop)) {
            val (m, split, sc) = segment(fm, st, x0.toFloat(), y0.toFloat())
            // A strictly greater score is needed to replace the stored candidate, so the dark
            // candidate wins ties.
            if (bestM == null || sc > bestScore) { bestScore = sc; bestM = m; bestSplit = split }
        }
        if (bestM == null) {
            val z = BinaryMask(CW, CH, ByteArray(CW * CH))
            return z to z
        }
        // Split top/bottom at the row chosen by segment. The split row is in crop coordinates,
        // which match the rows of the chosen mask.
        return norm(cropRows(bestM, 0, bestSplit)) to norm(cropRows(bestM, bestSplit, bestM.height))
    }

    private fun cropRows(mask: BinaryMask, y0: Int, y1: Int): BinaryMask {
        // At least one row is always allocated.
        val rows = maxOf(1, y1 - y0)
        val d = ByteArray(mask.width * rows)
        System.arraycopy(mask.data, y0 * mask.width, d, 0, d.size)
        return BinaryMask(mask.width, rows, d)
    }

    /** Crop to bbox, fit into CW x CH preserving aspect, centre, binarize at THR. */
    private fun norm(mask: BinaryMask): BinaryMask {
        val w = mask.width; val h = mask.height
        var minx = Int.MAX_VALUE; var maxx = -1; var miny = Int.MAX_VALUE; var maxy = -1
        var ink = 0
        for (y in 0 until h) for (x in 0 until w) if (mask.data[y * w + x].toInt() != 0) {
            ink++; if (x < minx) minx = x; if (x > maxx) maxx = x; if (y < miny) miny = y; if (y > maxy) maxy = y
        }
        // Fewer than 8 ink pixels yields a blank mask, which readMeter's inkCount check then
        // rejects.
        if (ink < 8) return BinaryMask(CW, CH, ByteArray(CW * CH))
        val bw = maxx - minx + 1; val bh = maxy - miny + 1
        // A 2-pixel margin is kept on each side. Example: a 20x30 bbox gives min(1.8,
        // 1.733)=1.733, so nw=35, nh=52, ox=2 and oy=2.
        val scale = minOf((CW - 4).toDouble() / maxOf(1, bw), (CH - 4).toDouble() / maxOf(1, bh))
        val nw = maxOf(1, (bw * scale).roundToInt()); val nh = maxOf(1, (bh * scale).roundToInt())
        val out = ByteArray(CW * CH)
        val ox = (CW - nw) / 2; val oy = (CH - nh) / 2
        // anti-aliased box downsample (grayscale 0..255, then threshold)
        val sx = bw.toDouble() / nw; val sy = bh.toDouble() / nh
        for (dy in 0 until nh) {
            val ya = dy * sy + miny; val yb = miny + (dy + 1) * sy
            for (dx in 0 until nw) {
                val xa = dx * sx + minx; val xb = minx + (dx + 1) * sx
                var s = 0.0; var c = 0.0
                // Samples are taken on a unit grid starting at xa and ya, so when scaling up, each
                // output pixel sees about one source sample.
                var yy = ya; while (yy < yb) { var xx = xa; while (xx < xb) {
                    val xi = xx.toInt(); val yi = yy.toInt()
                    if (xi in 0 until w && yi in 0 until h) { s += if (mask.data[yi * w + xi].toInt() != 0) 1.0 else 0.0; c++ }
                    xx += 1.0 }; yy += 1.0 }
                val g = if (c > 0) s / c * 255.0 else 0.0
                // A value above 110 of 255 means that more than about 43% of the sampled pixels
                // were ink.
                if (g > THR) out[(oy + dy) * CW + (ox + dx)] = 1
            }
        }
        return BinaryMask(CW, CH, out)
    }

    private fun predict(mask: BinaryMask): Pair<Int, Float> {
        // Ink becomes 1.0 and background 0.0, laid out row-major, which matches the 1x1xCHxCW
        // shape.
        val plane = FloatArray(CW * CH) { if (mask.data[it].toInt() != 0) 1f else 0f }
        val name = session.inputNames.first()
        OnnxTensor.createTensor(env, FloatBuffer.wrap(plane), longArrayOf(1, 1, CH.toLong(), CW.toLong())).use { t ->
            session.run(mapOf(name to t)).use { res ->
                val o = res.get(0) as OnnxTensor
                // Only the first 10 output values are read, one logit per digit.
                val buf = FloatArray(10); o.floatBuffer.get(buf)
                var mx = buf[0]; for (v in buf) if (v > mx) mx = v
                // Subtracting the max logit before exp keeps the softmax from overflowing.
                var s = 0.0; for (v in buf) s += exp((v - mx).toDouble())
                var arg = 0; var conf = 0.0
                for (i in 0 until 10) {
                    val p = exp((buf[i] - mx).toDouble()) / s
                    // Because the comparison is strict, ties keep the lower digit.
                    if (p > conf) { conf = p; arg = i }
                }
                return arg to conf.toFloat()
            }
        }
    }

    /**
     * The environment is not closed here; only this instance's session is released.
     */
    override fun close() { session.close() }
}

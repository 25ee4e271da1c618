/*
 * Runs an ONNX Runtime detector on a bitmap and returns scored, labelled boxes in that bitmap's
 * own pixel coordinates. detect letterboxes the image into a padded square and packs it into a
 * planar float tensor. After running the session, decode keeps columns whose best class score
 * passes the threshold, maps each box back through the letterbox gain and padding, and applies
 * per-class non-maximum suppression. The constructor builds the session once, every detect call
 * shares it, and close must come last.
 */
package com.braratix.omr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * ONNX 目标检测引擎。
 *
 * 输入按比例缩放并填充到 960×960。
 *
 *  - 输出是 3 维张量 `[1, 4+nc, N]`，其中 cx/cy/w/h，坐标框在 960 空间中。
 *    转换回原始图像像素之前，撤销了填充和缩放。
 */
class OrtEngine(context: Context, modelAsset: String = "omr/models/best.onnx") : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    init {
        val bytes = context.assets.open(modelAsset).use { it.readBytes() }
        session = OrtSession.SessionOptions().apply {
            // Leaves one core free and caps the count at four, never going below one: 8 cores
            // give 4, 3 give 2, and a single core gives 0, which is raised to 1.
            setIntraOpNumThreads(min(4, Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }.use { env.createSession(bytes, it) }
    }

    /** LetterBox: resize with aspect preserved, pad to INPUT_SIZE square. */
    data class Letterboxed(val bitmap: Bitmap, val gain: Float, val padLeft: Float, val padTop: Float)

    /**
     * The smaller ratio makes the whole image fit before it is centred: a 1920×1080 source gets
     * gain min(0.5, 0.889) = 0.5, is drawn at 960×540, and gets padLeft 0 and padTop 210.
     */
    fun letterbox(src: Bitmap): Letterboxed {
        val sz = INPUT_SIZE
        val gain = min(sz / src.width.toFloat(), sz / src.height.toFloat())
        /**
         * Clamping keeps a very thin source at least one pixel wide and stops rounding from
         * overflowing the square.
         */
        val newW = (src.width * gain).roundToInt().coerceIn(1, sz)
        val newH = (src.height * gain).roundToInt().coerceIn(1, sz)
        val padLeft = (sz - newW) / 2f
        val padTop = (sz - newH) / 2f
        val out = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        /**
         * The background is filled with an even gray of PAD_VALUE in every channel before the
         * scaled image is drawn over the centre.
         */
        canvas.drawColor(Color.rgb(PAD_VALUE, PAD_VALUE, PAD_VALUE))
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(
            src, null,
            RectF(padLeft, padTop, padLeft + newW, padTop + newH), paint
        )
        return Letterboxed(out, gain, padLeft, padTop)
    }

    /** Run the detector and decode + NMS the output back into source-pixel space. */
    fun detect(source: Bitmap): List<Detection> {
        val lb = letterbox(source)
        val inputBuf = toTensorBuffer(lb.bitmap)
        // Only the first input and the first output are used, and the input shape is fixed at
        // 1×3×INPUT_SIZE×INPUT_SIZE to match the planar layout from toTensorBuffer.
        val inputName = session.inputNames.first()
        OnnxTensor.createTensor(env, inputBuf, longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())).use { t ->
            session.run(mapOf(inputName to t)).use { out ->
                val outTensor = out.get(0) as OnnxTensor
                val shape = outTensor.info.shape   // [1, 4+nc, N]
                if (shape.size != 3) throw IllegalStateException("意外的模型输出维度: ${shape.contentToString()}")
                val ch = shape[1].toInt()
                val n = shape[2].toInt()
                val flat = FloatArray(ch * n)
                // The output is row-major per field: field r of candidate column j sits at r * n +
                // j.
                outTensor.floatBuffer.get(flat)
                return decode(flat, ch, n, lb)
            }
        }
    }

    // ---- internals ----

    private fun toTensorBuffer(bmp: Bitmap): FloatBuffer {
        val w = INPUT_SIZE; val h = INPUT_SIZE
        val pixels = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val arr = FloatArray(3 * w * h)
        // Writes all red values, then all green, then all blue, each scaled to 0..1, and drops
        // alpha; for example 0xFF804020 gives 0.502, 0.251 and 0.125.
        for (i in pixels.indices) {
            val p = pixels[i]
            arr[i]               = ((p shr 16) and 0xFF) / 255f   // R
            arr[i + w * h]       = ((p shr 8)  and 0xFF) / 255f   // G
            arr[i + 2 * w * h]   = ( p         and 0xFF) / 255f   // B
        }
        return FloatBuffer.wrap(arr)
    }

    private fun decode(
        data: FloatArray, ch: Int, n: Int, lb: Letterboxed
    ): List<Detection> {
        // Rows 0 to 3 hold box centre and size, and the remaining rows hold class scores.
        // bestScore starts at 0, so a column with no positive score keeps bestCls at -1 and is
        // skipped.
        val numClasses = ch - 4
        val raw = ArrayList<Candidate>(256)

        for (j in 0 until n) {
            // argmax over the class rows for this column
            var bestScore = 0f
            var bestCls = -1
            for (c in 0 until numClasses) {
                val s = data[(4 + c) * n + j]
                if (s > bestScore) { bestScore = s; bestCls = c }
            }
            if (bestCls < 0 || bestScore < CONF_THRESHOLD) continue

            // With the 1920×1080 letterbox (gain 0.5, padTop 210), cx 480, cy 480, w 100 and h 50
            // map to x0 860, y0 490, x1 1060 and y1 590 in source pixels.
            val cx = data[0 * n + j]
            val cy = data[1 * n + j]
            val w  = data[2 * n + j]
            val h  = data[3 * n + j]

            // Undo letterbox: x = (xyxy_letterbox - pad) / gain
            val x0 = (cx - w * 0.5f - lb.padLeft) / lb.gain
            val y0 = (cy - h * 0.5f - lb.padTop) / lb.gain
            val x1 = (cx + w * 0.5f - lb.padLeft) / lb.gain
            val y1 = (cy + h * 0.5f - lb.padTop) / lb.gain
            raw.add(Candidate(bestCls, bestScore, x0, y0, x1, y1))
        }

        // Cap raw candidate count before NMS to avoid quadratic blowup.
        if (raw.size > MAX_PRE_NMS) {
            // Only the MAX_PRE_NMS highest scores survive.
            raw.sortByDescending { it.score }
            while (raw.size > MAX_PRE_NMS) raw.removeAt(raw.size - 1)
        }

        // NMS per class.
        val kept = ArrayList<Candidate>(raw.size)
        // Suppression stays within one class, so overlapping boxes of different classes are all
        // kept.
        for ((_, group) in raw.groupBy { it.cls }) {
            kept += nmsPerClass(group)
        }
        // A single overall score order means the MAX_DETECTIONS cut keeps the best boxes across
        // all classes.
        kept.sortByDescending { it.score }

        val take = minOf(kept.size, MAX_DETECTIONS)
        val out = ArrayList<Detection>(take)
        for (i in 0 until take) {
            val c = kept[i]
            val label = if (c.cls in CLASSES_V2.indices) CLASSES_V2[c.cls] else "cls_${c.cls}"
            out.add(Detection(label, c.x0, c.y0, c.x1, c.y1, c.score))
        }
        return out
    }

    private class Candidate(
        val cls: Int, val score: Float,
        val x0: Float, val y0: Float, val x1: Float, val y1: Float
    )

    private fun nmsPerClass(c: List<Candidate>): List<Candidate> {
        /**
         * Each box still standing in score order is emitted and suppresses every later box whose
         * overlap with it exceeds IOU_THRESHOLD.
         */
        val sorted = c.sortedByDescending { it.score }
        val suppressed = BooleanArray(sorted.size)
        val out = ArrayList<Candidate>(sorted.size)
        for (i in sorted.indices) {
            if (suppressed[i]) continue
            out.add(sorted[i])
            for (j in i + 1 until sorted.size) {
                if (suppressed[j]) continue
                if (iou(sorted[i], sorted[j]) > IOU_THRESHOLD) suppressed[j] = true
            }
        }
        return out
    }

    /**
     * Negative extents are clamped to zero. For (0,0,10,10) and (5,0,15,10) the intersection is 50
     * and the union 150, giving 0.33, so both boxes survive NMS.
     */
    private fun iou(a: Candidate, b: Candidate): Float {
        val ix0 = max(a.x0, b.x0); val iy0 = max(a.y0, b.y0)
        val ix1 = min(a.x1, b.x1); val iy1 = min(a.y1, b.y1)
        val iw = max(0f, ix1 - ix0); val ih = max(0f, iy1 - iy0)
        val inter = iw * ih
        val ua = max(0f, a.x1 - a.x0) * max(0f, a.y1 - a.y0) +
                max(0f, b.x1 - b.x0) * max(0f, b.y1 - b.y0) - inter
        return if (ua > 0f) inter / ua else 0f
    }

    override fun close() {
        session.close()
    }

    companion object {
        const val INPUT_SIZE = 960
        private const val PAD_VALUE = 114
        private const val MAX_PRE_NMS = 4800    // cap raw candidates before per-class NMS
        const val CONF_THRESHOLD = 0.25f
        const val IOU_THRESHOLD = 0.5f
        const val MAX_DETECTIONS = 1200
    }
}

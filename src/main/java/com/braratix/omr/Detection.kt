/*
 * Holds one detected object's box corners; center, size and bbox are recomputed from those corners
 * on every read.
 */
package com.braratix.omr

/** A detected object: class label plus a pixel box and confidence. */
data class Detection(
    val cls: String,
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float,
    val confidence: Float = 1f,
    val detId: String = "",
) {
    val cx: Float get() = (x0 + x1) * 0.5f
    val cy: Float get() = (y0 + y1) * 0.5f
    val w: Float get() = x1 - x0
    val h: Float get() = y1 - y0
    val bbox: FloatArray get() = floatArrayOf(x0, y0, x1, y1)
}

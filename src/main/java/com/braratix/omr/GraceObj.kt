package com.braratix.omr

/** A detected grace-note glyph. */
class GraceObj(
    val graceId: String,
    val staff: Staff,
    val det: Detection,
    val x: Float,
    val y: Float,
    val confidence: Float = det.confidence,
    val bbox: List<Float> = emptyList(),
)

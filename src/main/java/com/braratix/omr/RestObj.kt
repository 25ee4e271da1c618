/*
 * A detected rest on its staff, where ticks, dots and confidence stay mutable and confidence
 * starts from the detection's value.
 */
package com.braratix.omr

class RestObj(
    val restId: String,
    val staff: Staff,
    val det: Detection,
    val x: Float,
    val y: Float,
    val durationType: String,
    var durationTicks: Int,
    var dots: Int = 0,
    var confidence: Float = det.confidence,
    val bbox: List<Float> = emptyList(),
)

/*
 * Pairs a detection with its staff; the mutable fields start empty, and confidence starts as the
 * detection's.
 */
package com.braratix.omr

/** 音符头，连接到所在五线谱。 */
class Head(
    val det: Detection,
    val staff: Staff,
    val kind: String
) {
    var dots = 0
    var accidental: String? = null
    var accidentalAlter = 0
    var stem: Stem? = null
    var chordId: String = ""
    var confidence = det.confidence
    val warnings = mutableListOf<String>()
}

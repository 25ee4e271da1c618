/*
 * Holds one measure's mutable state: horizontal span on a staff and system, tick range, expected
 * versus actual ticks, validity, confidence, note ids, time signature, clef and warnings.
 */
package com.braratix.omr

/**
 * Defaults to 4/4 treble with confidence 0.8; copy() is shallow, so copies share the noteIds and
 * warnings lists.
 */
data class Measure(
    val measureId: String,
    var index: Int,
    var staffId: String,
    var systemId: String,
    var x0: Float,
    var x1: Float,
    var startTick: Int = 0,
    var endTick: Int = 0,
    var expectedTicks: Int = 0,
    var actualTicks: Int = 0,
    var valid: Boolean = true,
    var confidence: Float = 0.8f,
    val noteIds: MutableList<String> = mutableListOf(),
    var timeSig: Pair<Int, Int> = 4 to 4,
    var clef: String = "treble",
    val warnings: MutableList<String> = mutableListOf()
)

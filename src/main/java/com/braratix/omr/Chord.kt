package com.braratix.omr

/** 组装产出的和弦对象。 */
class Chord(
    val chordId: String,
    val staff: Staff,
    val heads: List<Head>,
    val x: Float,
    val y: Float,
    val stem: Stem?,
    var durationType: String,
    var durationTicks: Int,
    var dots: Int = 0,
    var beamLevels: Int = 0,
    var accidental: String? = null,
    var confidence: Float = 1.0f,
    val bbox: List<Float> = emptyList(),
    val warnings: MutableList<String> = mutableListOf(),
    val sourceIds: List<String> = emptyList(),
)

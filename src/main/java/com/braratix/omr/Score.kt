/*
 * Gathers one recognized score's header settings and mutable lists that callers fill in place.
 */
package com.braratix.omr

data class Score(
    var clef: String = "treble",
    var keySig: Int = 0,
    var timeSig: Pair<Int, Int>? = 4 to 4,
    val staffLines: MutableList<List<Float>> = mutableListOf(),
    val measures: MutableList<Measure> = mutableListOf(),
    val notes: MutableList<NoteEvent> = mutableListOf(),
    val unmatched: MutableList<Unmatched> = mutableListOf(),
    val staves: MutableList<Map<String, Any?>> = mutableListOf(),
    val meta: MutableMap<String, Any?> = mutableMapOf(),
)

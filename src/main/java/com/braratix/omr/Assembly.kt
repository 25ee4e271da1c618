/*
 * Mutable holder gathering assembled chords, rests, graces, slurs and unmatched items, with two
 * notehead counters starting at zero.
 */
package com.braratix.omr

class Assembly {
    var noteheadsTotal: Int = 0
    var noteheadsUsed: Int = 0
    val chords = mutableListOf<Chord>()
    val rests = mutableListOf<RestObj>()
    val graces = mutableListOf<GraceObj>()
    val slurs = mutableListOf<SlurLink>()
    val unmatched = mutableListOf<Unmatched>()
}

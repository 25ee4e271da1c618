/*
 * Holds one detected note event on a staff: its pitch, timing in ticks, notation marks, chord
 * grouping, position and merge state, with every field but the id and the warnings list reference
 * reassignable.
 */
package com.braratix.omr

data class NoteEvent(
    val noteId: String,
    var staffId: String,
    var kind: String = "note",
    var notehead: String = "filled",
    var pitch: String? = null,
    var step: String? = null,
    var octave: Int? = null,
    var alter: Int = 0,
    var writtenStep: String? = null,
    var onsetTick: Int = 0,
    var durationTicks: Int = 0,
    var durationType: String = "quarter",
    var dots: Int = 0,
    var beamLevels: Int = 0,
    var accidental: String? = null,
    var chordId: String? = null,
    var chordIndex: Int = 0,
    var chordSize: Int = 1,
    var tie: String? = null,
    var slur: String? = null,
    var confidence: Float = 0.8f,
    var measureIndex: Int = 0,
    var x: Float = 0f,
    var y: Float = 0f,
    var stemDirection: String? = null,
    var bbox: FloatArray = FloatArray(0),
    var sourceIds: List<String> = emptyList(),
    val warnings: MutableList<String> = mutableListOf(),
    var mergedInto: String? = null,
) {
    /**
     * Equality looks only at noteId, so a copy() that keeps the id equals its original, and sets
     * or map keys collapse events that share an id.
     */
    override fun equals(other: Any?) = other is NoteEvent && noteId == other.noteId
    /**
     * Hashes the same single field that equals compares, which keeps the equals and hashCode
     * contract.
     */
    override fun hashCode() = noteId.hashCode()
}

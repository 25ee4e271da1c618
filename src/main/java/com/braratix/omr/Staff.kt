/*
 * Holds one detected staff with its inferred clef, key and time signature and their confidences.
 * It converts between image y and staff position by evaluating its top and bottom lines at a given
 * x, so sloped or curved staves map correctly.
 */
package com.braratix.omr

import kotlin.math.abs

data class Staff(
    var staffId: String,
    var lines: List<StaffLine>, // 5 lineas top->bottom
    var space: Float,                 // distancia promedio entre lineas
    var x0: Float, var x1: Float,      // horizontal bounds de pentagrama
    var systemId: String = "SYS0",
    var spaceConfidence: Float = 0.9f,
    var clef: String = "treble",       // inferido, puede corregirse
    var clefConfidence: Float = 0.0f,
    var keyFifths: Int = 0,             // -7..+7
    var keyConfidence: Float = 0.0f,
    var keySign: String = "unknown",   // sharps/flats/unknown
    var timeSig: Pair<Int, Int> = Pair(4, 4),
    var timeConfidence: Float = 0.0f,
    var timeSource: String = "default",
    var linesConf: Float = 0.9f,
    val barlineX: MutableList<Float> = mutableListOf(), // x de barlines en pentagrama
    val measureEdges: MutableList<Float> = mutableListOf(), // x bordes de compases
    val timeBoxes: MutableList<Detection> = mutableListOf() // detecciones de time signature
) {
    val topY: Float get() = lines.firstOrNull()?.yAt((x0 + x1) * 0.5f) ?: 0f
    val bottomY: Float get() = lines.lastOrNull()?.yAt((x0 + x1) * 0.5f) ?: 0f
    fun lineY(idx: Int, x: Float): Float = lines[idx].yAt(x)

    fun yToLinePos(x: Float, y: Float): Float {
        val y0 = lineY(0, x); val y4 = lineY(4, x)
        // If the outer lines coincide at this x, the staff has no height, so it returns 0 rather
        // than dividing by zero.
        if (abs(y4 - y0) < 1e-6f) return 0f
        return (y - y0) / (y4 - y0) * 4f
    }

    fun yOfLinePos(x: Float, pos: Float): Float {
        val y0 = lineY(0, x); val y4 = lineY(4, x)
        return y0 + (y4 - y0) * pos / 4f
    }

    fun fiveY(): List<Float> = (0 until 5).map { idx -> round2(lineY(idx, (x0 + x1) * 0.5f)) }
}

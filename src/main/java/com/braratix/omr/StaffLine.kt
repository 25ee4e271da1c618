/*
 * Represents one staff line as sampled points plus an optional polynomial fit that gives its y at
 * any x.
 */
package com.braratix.omr

data class StaffLine(
    var index: Int, // 0..4 top->bottom
    var points: List<Pair<Float, Float>>, // (x,y)
    var poly: List<Float> // coeficientes del polinomio en x (orden alto->bajo); vacio: y del primer punto
) {
    val x0: Float get() = points.minOfOrNull { it.first } ?: 0f
    val x1: Float get() = points.maxOfOrNull { it.first } ?: 0f

    fun yAt(x: Float): Float {
        if (poly.isEmpty()) return points.firstOrNull()?.second ?: 0f
        var y = 0f
        // This is Horner evaluation with the highest degree first, so [0.1, 2] gives 0.1*x + 2.
        for (c in poly) y = y * x + c
        return y
    }

    fun polyline(n: Int = 9): List<List<Float>> {
        if (points.isEmpty()) return emptyList()
        return List(n) { i ->
            val x = x0 + (x1 - x0) * i / maxOf(1, n - 1)
            listOf(round2(x), round2(yAt(x)))
        }
    }
}

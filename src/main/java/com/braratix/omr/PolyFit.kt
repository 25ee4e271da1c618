/*
 * Fits a least-squares polynomial of a chosen degree and returns its coefficients with the highest
 * power first. It also evaluates such a polynomial and measures the scatter of points around it.
 * fitLine centres and scales x, builds the normal equations, solves them through solve and expands
 * the result back into powers of plain x. evalDesc and residualStd read coefficients in that same
 * order.
 */
package com.braratix.omr

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 1D 多项式最小二乘拟合。
 */
object PolyFit {
    /** 返回 [c_n, ..., c_1, c_0]（numpy.polyfit 排序顺序），或者为空，而如果无解。 */
    fun fitLine(xs: FloatArray, ys: FloatArray, degree: Int): FloatArray? {
        val n = xs.size
        // There must be at least as many points as coefficients, so degree 2 needs three or more.
        if (n < degree + 1) return null
        // 规范化到 [-1, 1] 范围以提高数值稳定性。
        val mu = xs.sumOf { it.toDouble() } / n
        // sigma is the largest distance from the mean but never less than 1, so t stays within
        // [-1, 1] only when the points spread at least that far.
        var sigma = 1.0
        for (x in xs) sigma = max(sigma, abs(x - mu))
        val xn = DoubleArray(n) { ((xs[it] - mu) / sigma) }

        // 构造系数矩阵 A 和 RHS b 的正态方程 A^T A c = A^T y。
        val m = degree + 1
        val A = Array(m) { DoubleArray(m) }
        val b = DoubleArray(m)
        // 规范化空间中的通用条目是 sum(xn[i]^(r+c))。
        val powSum = DoubleArray(2 * degree + 1)
        for (i in 0 until n) {
            var xp = 1.0
            for (p in 0..2 * degree) {
                powSum[p] += xp
                xp *= xn[i]
            }
        }
        for (i in 0 until n) {
            var xp = 1.0
            for (p in 0..degree) {
                b[p] += ys[i] * xp
                xp *= xn[i]
            }
        }
        for (r in 0..degree) for (c in 0..degree) A[r][c] = powSum[r + c]

        val coefN = solve(A, b) ?: return null
        // 将 t = (x - mu) / sigma 中的系数展开回原始 x 空间：
        // basis 依次为 t^k 在 x 空间中的系数，每步乘以 (x - mu) / sigma。
        val out = DoubleArray(m)
        // For degree 1, mu 2, sigma 1 and coefN [3, 5], meaning y = 3 + 5(x - 2), basis goes from
        // [1] to [-2, 1], out becomes [-7, 5] and the result is [5, -7].
        var basis = doubleArrayOf(1.0)
        for (k in 0..degree) {
            for (j in basis.indices) out[j] += coefN[k] * basis[j]
            if (k < degree) {
                val next = DoubleArray(basis.size + 1)
                for (j in basis.indices) {
                    next[j] += basis[j] * (-mu / sigma)
                    next[j + 1] += basis[j] / sigma
                }
                basis = next
            }
        }
        // out 现在是原始 x 空间中的 [c_0, c_1, ..., c_n]。
        // numpy polyfit 的顺序为 [c_n, ..., c_0]：反向。
        return FloatArray(m) { out[degree - it].toFloat() }
    }

    /** 高斯-约当消元（部分主元）。返回解 [c_0, c_1, ..., c_n]，奇异时返回空。 */
    private fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        // 产生增强矩阵 [a | b]。
        val m = Array(n) { r -> DoubleArray(n + 1) { c -> if (c < n) a[r][c] else b[r] } }
        var col = 0
        while (col < n) {
            var pivot = col
            // Partial pivoting takes the largest entry in the column. A pivot below 1e-12 counts
            // as singular, and fitLine then returns null.
            for (r in col + 1 until n) if (abs(m[r][col]) > abs(m[pivot][col])) pivot = r
            if (abs(m[pivot][col]) < 1e-12) return null
            if (pivot != col) { val t = m[col]; m[col] = m[pivot]; m[pivot] = t }
            val p = m[col][col]
            for (c in col..n) m[col][c] /= p
            for (r in 0 until n) if (r != col) {
                val f = m[r][col]
                if (f != 0.0) for (c in col..n) m[r][c] -= f * m[col][c]
            }
            col++
        }
        return DoubleArray(n) { m[it][n] }
    }

    /** 求 poly 在 x 处的值；多项式系数按 numpy polyfit 顺序（最高次优先）。 */
    fun evalDesc(poly: List<Float>, x: Float): Float {
        var acc = 0f
        // Uses Horner's rule: [2, 3, 1] at x = 2 gives (2·2 + 3)·2 + 1 = 15.
        for (c in poly) acc = acc * x + c
        return acc
    }

    /** 残差的标准偏差。 */
    fun residualStd(poly: List<Float>, xs: FloatArray, ys: FloatArray): Float {
        // Empty input returns the fixed value 3 instead of a computed spread.
        if (xs.isEmpty()) return 3f
        var mean = 0.0
        var m2 = 0.0
        val n = xs.size
        for (i in 0 until n) {
            val y = evalDesc(poly, xs[i])
            val r = (ys[i] - y).toDouble()
            mean += r
            m2 += r * r
        }
        mean /= n
        // This is the population variance E[r²] - E[r]², clamped at zero because rounding can push
        // it slightly negative.
        val v = max(0.0, (m2 / n) - mean * mean)
        return sqrt(v).toFloat()
    }
}

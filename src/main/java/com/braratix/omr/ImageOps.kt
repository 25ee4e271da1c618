/*
 * Turns a grayscale page into a 0/1 ink mask and measures it. binarizeInk blurs the page, then
 * combines a global Otsu threshold with a local-mean threshold. estimateSkewAngle rotates the mask
 * and scores each try by its long horizontal runs, and mapPointBack relates coordinates between a
 * rotated image and its source. The run-length opening and closing, subtraction and 8-connected
 * labelling work on such masks. Every function returns a newly allocated result and leaves its
 * inputs unchanged, and all pixel arrays are indexed as y * width + x.
 */
package com.braratix.omr

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 图像形态学 / 二值化 / 连通域的轻量纯 Kotlin 实现。
 *
 * 包含：高斯模糊、Otsu、自适应阈值、水平开/垂直闭、连通域、旋转、裁剪、缩放。
 *
 * 墨迹约定：前景（墨迹）= 1；背景 = 0。
 */
object ImageOps {

    /** 3×3 高斯模糊，边界用反射。 */
    fun gaussianBlur3(src: GrayImage): GrayImage {
        val w = src.width
        val h = src.height
        // The blur is separable: the horizontal 1-2-1 pass writes into tmp, and the vertical pass
        // reads tmp, which together give the 3×3 kernel [1 2 1]ᵀ[1 2 1]/16.
        val tmp = ByteArray(w * h)
        // 水平 1-2-1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val l = src[reflect101(x - 1, w), y]
                val c = src[x, y]
                val r = src[reflect101(x + 1, w), y]
                // Adding 2 before shr 2 rounds to nearest instead of truncating: 10 + 2·11 + 11 =
                // 43, and (43 + 2) >> 2 = 11.
                tmp[row + x] = ((l + 2 * c + r + 2) shr 2).toByte()
            }
        }
        val out = ByteArray(w * h)
        // 垂直 1-2-1
        for (y in 0 until h) {
            val ym = reflect101(y - 1, h) * w
            val yp = reflect101(y + 1, h) * w
            for (x in 0 until w) {
                val t = tmp[ym + x].toInt() and 0xFF
                val c = tmp[y * w + x].toInt() and 0xFF
                val b = tmp[yp + x].toInt() and 0xFF
                out[y * w + x] = ((t + 2 * c + b + 2) shr 2).toByte()
            }
        }
        return GrayImage(w, h, out)
    }

    /** Otsu 阈值。返回使得 g < T 为前景的阈值 T（像素 < T 算墨迹）。 */
    fun otsu(src: GrayImage): Int {
        // Class B holds bins 0..t and class F the rest. between = wB·wF·(mB−mF)² is total² times
        // the normalized between-class variance, so the argmax is the same. Strict > keeps the
        // first t on ties, and t + 1 is returned so that every bin of class B lies below it. An
        // image with a single gray level returns 0, because wF reaches zero before any score is
        // taken.
        val hist = IntArray(256)
        for (p in src.data) hist[p.toInt() and 0xFF]++
        val total = src.width * src.height
        var sum = 0.0
        for (i in 0..255) sum += i * hist[i].toDouble()
        var sumB = 0.0
        var wB = 0
        var maxVar = 0.0
        var threshold = 0
        for (t in 0..255) {
            wB += hist[t]
            if (wB == 0) continue
            val wF = total - wB
            if (wF == 0) break
            sumB += t * hist[t].toDouble()
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val diff = mB - mF
            val between = wB.toDouble() * wF.toDouble() * diff * diff
            if (between > maxVar) {
                maxVar = between
                threshold = t + 1
            }
        }
        return threshold
    }

    /**
     * 二值化入口。
     *
     * 算法：
     *  1. 先高斯模糊去噪，再求全局 Otsu 阈值。
     *  2. 若低于阈值的像素不超过 50%，则暗像素（< T）为墨迹，
     *     并叠加一路自适应局部均值阈值结果（两路取并）。
     *  3. 否则视为极性反转，亮像素（≥ T）为墨迹，不叠加自适应结果。
     *
     * 返回 BinaryMask，前景=墨迹=1。
     */
    fun binarizeInk(gray: GrayImage): BinaryMask {
        val blurred = gaussianBlur3(gray)
        val t = otsu(blurred)
        val total = blurred.width * blurred.height
        var count = 0
        for (p in blurred.data) if ((p.toInt() and 0xFF) < t) count++
        val globalForeFrac = count.toDouble() / total
        // Example: if 20% of pixels fall below t, the page is read as dark ink on light paper; at
        // 70% it is read as light ink on a dark ground.
        val darkIsInk = globalForeFrac <= 0.50

        val out = ByteArray(total)
        for (i in 0 until total) {
            val px = blurred.data[i].toInt() and 0xFF
            if (darkIsInk) { if (px < t) out[i] = 1 } else { if (px >= t) out[i] = 1 }
        }

        if (darkIsInk) {
            // In the union, a pixel at or below its 31×31 local mean minus 12 becomes ink even
            // when it is not below the global t.
            val adaptive = adaptiveMeanInv(blurred, blockSize = 31, c = 12)
            for (i in 0 until total) if (adaptive.data[i].toInt() != 0) out[i] = 1
        }
        return BinaryMask(blurred.width, blurred.height, out)
    }

    /**
     * 积分图均值法向反盖（dark pixel = ink）。对每像素算以 blockSize×blockSize 为窗的
     * 局部均值；像素 ≤ mean − C 判墨迹。O(1) per pixel via integral image。
     */
    fun adaptiveMeanInv(src: GrayImage, blockSize: Int, c: Int): BinaryMask {
        val w = src.width
        val h = src.height
        val half = blockSize / 2
        val stride = w + 1
        // ii has an extra zero row and column, so ii[(y+1)*stride+(x+1)] is the sum over rows 0..y
        // and columns 0..x. Long keeps large images from overflowing.
        val ii = LongArray((h + 1) * stride)
        for (y in 0 until h) {
            var rowSum = 0L
            for (x in 0 until w) {
                rowSum += (src.data[y * w + x].toInt() and 0xFF).toLong()
                // Each entry is the column prefix from the row above plus this row's running sum.
                ii[(y + 1) * stride + (x + 1)] = ii[y * stride + (x + 1)] + rowSum
            }
        }
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val y1 = max(0, y - half)
            val y2 = min(h - 1, y + half)
            for (x in 0 until w) {
                val x1 = max(0, x - half)
                val x2 = min(w - 1, x + half)
                // The four-corner lookup gives the window sum. The window is clipped at the
                // borders and cnt is the clipped size: at (0,0) with blockSize 31 (half 15) it
                // covers 16×16 = 256 pixels.
                val s = ii[(y2 + 1) * stride + (x2 + 1)] - ii[y1 * stride + (x2 + 1)] - ii[(y2 + 1) * stride + x1] + ii[y1 * stride + x1]
                val cnt = ((x2 - x1 + 1) * (y2 - y1 + 1)).toDouble()
                val mean = s.toDouble() / cnt
                val px = src.data[y * w + x].toInt() and 0xFF
                if (px <= mean - c) out[y * w + x] = 1
            }
        }
        return BinaryMask(w, h, out)
    }

    /**
     * 水平一维开运算：保留行游程 ≥ klen 的墨迹段，过滤短碎段。
     */
    fun openHorizontal(mask: BinaryMask, klen: Int): BinaryMask {
        val w = mask.width
        val h = mask.height
        val out = ByteArray(w * h)
        // A klen of 1 or less keeps every run, so the result equals the input.
        val minRun = max(1, klen)
        for (y in 0 until h) {
            val row = y * w
            var runStart = -1
            // x runs to w inclusive, so the position past the row end counts as background and
            // closes a run that touches the right edge. For example, klen 5 drops a 4-pixel run
            // and keeps a 6-pixel one.
            for (x in 0..w) {
                val ink = x < w && mask.data[row + x].toInt() != 0
                if (ink && runStart < 0) runStart = x
                if (!ink && runStart >= 0) {
                    val len = x - runStart
                    if (len >= minRun) for (xx in runStart until x) out[row + xx] = 1
                    runStart = -1
                }
            }
        }
        return BinaryMask(w, h, out)
    }

    /**
     * 垂直一维闭运算：把列方向相隔 < klen 的墨迹段连起来。
     */
    fun closeVertical(mask: BinaryMask, klen: Int): BinaryMask {
        val w = mask.width
        val h = mask.height
        // Gaps are measured on the original mask and filled only in out, so filled pixels never
        // shorten later gaps.
        val out = mask.data.copyOf()
        val gap = max(1, klen)
        for (x in 0 until w) {
            var lastInkY = -1
            var y = 0
            while (y < h) {
                if (mask.data[y * w + x].toInt() != 0) {
                    // 发现一段墨迹 [y, yEnd)
                    val yStart = y
                    var yEnd = y
                    while (yEnd < h && mask.data[yEnd * w + x].toInt() != 0) yEnd++
                    // 与前一段的空隙 = yStart - lastInkY - 1
                    if (lastInkY >= 0 && yStart - lastInkY - 1 < gap) {
                        for (yy in lastInkY + 1 until yStart) out[yy * w + x] = 1
                    }
                    lastInkY = yEnd - 1
                    y = yEnd
                } else y++
            }
        }
        return BinaryMask(w, h, out)
    }

    /** a 中除去 b 的部分。 */
    fun subtract(a: BinaryMask, b: BinaryMask): BinaryMask {
        val out = a.data.copyOf()
        // b must be the same size as a; a pixel stays ink only where b is 0.
        for (i in out.indices) if (b.data[i].toInt() != 0) out[i] = 0
        return BinaryMask(a.width, a.height, out)
    }

    /**
     * 8-连通域：栈式洪水填充，输出每个域的 bbox + 面积 + 标签图。
     */
    fun connectedComponents8(mask: BinaryMask): Components {
        val w = mask.width
        val h = mask.height
        val labels = IntArray(w * h)
        // The index into stats equals the label, so slot 0 stands for background (label 0).
        val stats = ArrayList<ComponentStats?>().also { it.add(null) } // 0 号放空
        // Each pixel is labelled when it is pushed, so it is pushed at most once and a stack of
        // w*h entries cannot overflow.
        val stack = IntArray(w * h)
        var nextLabel = 1
        // In this raster scan, labels are numbered in the order of each component's top-most, then
        // left-most, pixel.
        for (start in 0 until w * h) {
            if (mask.data[start].toInt() == 0 || labels[start] != 0) continue
            var sp = 0
            stack[sp++] = start
            labels[start] = nextLabel
            var area = 0
            var minX = start % w
            var maxX = minX
            var minY = start / w
            var maxY = minY
            while (sp > 0) {
                val p = stack[--sp]
                area++
                val x = p % w
                val y = p / w
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                for (dy in -1..1) {
                    val ny = y + dy
                    if (ny < 0 || ny >= h) continue
                    for (dx in -1..1) {
                        if (dx == 0 && dy == 0) continue
                        val nx = x + dx
                        if (nx < 0 || nx >= w) continue
                        val np = ny * w + nx
                        if (mask.data[np].toInt() != 0 && labels[np] == 0) {
                            labels[np] = nextLabel
                            stack[sp++] = np
                        }
                    }
                }
            }
            // Width and height are inclusive extents, so an isolated pixel yields 1×1 with area 1.
            stats.add(ComponentStats(minX, minY, maxX - minX + 1, maxY - minY + 1, area))
            nextLabel++
        }
        return Components(w, h, labels, stats)
    }

    /**
     * 灰度图绕中心旋转 angleDeg 度，双线性采样。
     * 越界采样用 fill（默认 255）。
     */
    fun rotateGray(src: GrayImage, angleDeg: Float, fill: Int = 255): GrayImage {
        // Angles within 1e-4° skip sampling and return an independent copy.
        if (abs(angleDeg) < 1e-4f) return src.copy()
        val w = src.width
        val h = src.height
        // The output keeps the input size, so corner areas whose samples fall outside the source
        // get fill.
        val out = ByteArray(w * h)
        val rad = Math.toRadians(angleDeg.toDouble())
        val cosA = cos(rad)
        val sinA = sin(rad)
        // The centre is w/2.0 here, in rotateMaskNearest and in mapPointBack alike, so all three
        // transforms share the same pivot.
        val cx = w / 2.0
        val cy = h / 2.0
        for (y in 0 until h) {
            val dy = y - cy
            for (x in 0 until w) {
                val dx = x - cx
                // 逆变换：输出坐标反贴到输入坐标
                val sx = cosA * dx + sinA * dy + cx
                val sy = -sinA * dx + cosA * dy + cy
                out[y * w + x] = bilinear(src, sx, sy, fill).toByte()
            }
        }
        return GrayImage(w, h, out)
    }

    /** 二值 mask 绕中心旋转 angleDeg 度，最近邻采样，输出 0/1。 */
    fun rotateMaskNearest(mask: BinaryMask, angleDeg: Float): BinaryMask {
        if (abs(angleDeg) < 1e-4f) return BinaryMask(mask.width, mask.height, mask.data.copyOf())
        val w = mask.width
        val h = mask.height
        val out = ByteArray(w * h)
        val rad = Math.toRadians(angleDeg.toDouble())
        val cosA = cos(rad)
        val sinA = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        for (y in 0 until h) {
            val dy = y - cy
            for (x in 0 until w) {
                val dx = x - cx
                // This is the same inverse mapping as rotateGray, rounded to the nearest source
                // pixel; samples that fall outside the mask read as background 0.
                val sx = (cosA * dx + sinA * dy + cx).roundToInt()
                val sy = (-sinA * dx + cosA * dy + cy).roundToInt()
                if (sx in 0 until w && sy in 0 until h && mask.data[sy * w + sx].toInt() != 0) {
                    out[y * w + x] = 1
                }
            }
        }
        return BinaryMask(w, h, out)
    }

    /**
     * 把坐标 (x,y) 绕 w×h 图像的中心旋转 angleDeg 度，
     * 旋转方向与 rotateGray 的采样变换相反。原图不动。
     */
    fun mapPointBack(x: Float, y: Float, angleDeg: Float, w: Int, h: Int): Pair<Float, Float> {
        if (abs(angleDeg) < 1e-4f) return x to y
        val rad = Math.toRadians(angleDeg.toDouble())
        val cosA = cos(rad)
        val sinA = sin(rad)
        val cx = w / 2.0
        val cy = h / 2.0
        val dx = x - cx
        val dy = y - cy
        // This is the inverse of rotateGray's sampling matrix. For the same angle it sends a
        // source point to where it appears in the rotated output; with the negated angle it sends
        // an output point back to the source.
        val sx = cosA * dx - sinA * dy + cx
        val sy = sinA * dx + cosA * dy + cy
        return sx.toFloat() to sy.toFloat()
    }

    /** 双线性采样，越界返回 fill。 */
    private fun bilinear(src: GrayImage, x: Double, y: Double, fill: Int): Int {
        // The bounds test keeps x0 and y0 inside the image. At exactly x = width−1, x1 is clamped
        // to the same column and fx = 0, so nothing outside is read.
        if (x < 0 || y < 0 || x > src.width - 1 || y > src.height - 1) return fill
        val x0 = x.toInt(); val y0 = y.toInt()
        val x1 = min(src.width - 1, x0 + 1); val y1 = min(src.height - 1, y0 + 1)
        val fx = x - x0; val fy = y - y0
        val v00 = src[x0, y0]; val v10 = src[x1, y0]; val v01 = src[x0, y1]; val v11 = src[x1, y1]
        // Interpolation runs along x on both rows, then along y: fx = 0.25 between 100 and 200
        // gives 125.
        val top = v00 + fx * (v10 - v00)
        val bot = v01 + fx * (v11 - v01)
        return (top + fy * (bot - top)).roundToInt().coerceIn(0, 255)
    }

    /**
     * 估图的倾斜角（度）。策略：在 [-6°,+6°] 内每隔 1° 旋转二值图、衡量水平游程长度总和——
     * 五线谱被旋平时长水平线游程最多（得分峰），再在最优角附近以 0.3°、0.15° 的步长细化。
     * 结果绝对值小于 0.4° 时返回 0。
     */
    fun estimateSkewAngle(mask: BinaryMask): Float {
        // A run counts only if it is at least width/30 pixels long, and never under 15: a width of
        // 900 gives 30, and a width of 300 gives 15.
        val kLen = max(15, mask.width / 30)
        var bestAngle = 0f
        // The unrotated score is the baseline, which is why the coarse loop skips 0°.
        var bestScore = horizontalRunScore(mask, kLen)
        var a = -6f
        // The 6.01 limit absorbs float error so that 6° is tried; the coarse candidates are −6..−1
        // and 1..6.
        while (a <= 6.01f) {
            if (abs(a) < 0.5f) { a += 1f; continue }
            val rot = rotateMaskNearest(mask, a)
            val s = horizontalRunScore(rot, kLen)
            if (s > bestScore) { bestScore = s; bestAngle = a }
            a += 1f
        }
        var step = 0.3f
        // Steps of 0.3 and 0.15 run, and the next halving (0.075) ends the loop. If the coarse
        // best is 2°, the first round tries 1.7 and 2.3; if 2.3 wins, the second round tries 2.15
        // and 2.45.
        while (step >= 0.1f) {
            for (i in -1..1) {
                // 候选角基于当前（可能刚更新的）最优角
                val cand = i * step + bestAngle
                if (abs(cand) > 6f) continue
                val rot = rotateMaskNearest(mask, cand)
                val s = horizontalRunScore(rot, kLen)
                // Strict > means a candidate must beat the current best, not tie it.
                if (s > bestScore) { bestScore = s; bestAngle = cand }
            }
            step /= 2f
        }
        // For example, 0.3° becomes 0 while 0.45° is kept.
        return if (abs(bestAngle) < 0.4f) 0f else bestAngle
    }

    /** 水平长游程得分：所有 ≥ klen 的水平墨迹游程长度之和（用来评估图被转到水平的程度）。 */
    private fun horizontalRunScore(mask: BinaryMask, klen: Int): Long {
        val w = mask.width
        val h = mask.height
        var total = 0L
        for (y in 0 until h) {
            var runStart = -1
            // Each run of klen or more adds its full length, so one unbroken 100-pixel line scores
            // 100 while the same line broken into pieces shorter than klen scores 0.
            for (x in 0..w) {
                val ink = x < w && mask.data[y * w + x].toInt() != 0
                if (ink && runStart < 0) runStart = x
                if (!ink && runStart >= 0) {
                    val len = x - runStart
                    if (len >= klen) total += len.toLong()
                    runStart = -1
                }
            }
        }
        return total
    }

    /** 从灰度图裁 [x0,y0)-[x1,y1) 子图。 */
    fun cropGray(src: GrayImage, x0: Int, y0: Int, x1: Int, y1: Int): GrayImage {
        // Clamping always yields at least 1×1 pixels inside the image. On width 10, x0 = −5 and x1
        // = 20 become columns 0..9, and x1 ≤ x0 becomes a single column.
        val cx0 = x0.coerceIn(0, src.width - 1)
        val cy0 = y0.coerceIn(0, src.height - 1)
        val cx1 = x1.coerceIn(cx0 + 1, src.width)
        val cy1 = y1.coerceIn(cy0 + 1, src.height)
        val cw = cx1 - cx0
        val ch = cy1 - cy0
        val out = ByteArray(cw * ch)
        for (y in 0 until ch) {
            // Each row is contiguous in row-major storage, so one arraycopy moves it.
            System.arraycopy(src.data, (cy0 + y) * src.width + cx0, out, y * cw, cw)
        }
        return GrayImage(cw, ch, out)
    }

    /** 双线性缩放灰度图到 (newW, newH)。 */
    fun resizeGray(src: GrayImage, newW: Int, newH: Int): GrayImage {
        // An unchanged size returns a copy, never src itself.
        if (newW == src.width && newH == src.height) return src.copy()
        val out = ByteArray(newW * newH)
        val sx = src.width.toDouble() / newW
        val sy = src.height.toDouble() / newH
        for (y in 0 until newH) {
            // Pixel centres are aligned: when halving a width, output x=0 samples fx = 0.5, the
            // midpoint of source columns 0 and 1.
            val fy = (y + 0.5) * sy - 0.5
            for (x in 0 until newW) {
                val fx = (x + 0.5) * sx - 0.5
                out[y * newW + x] = bilinearClamped(src, fx, fy).toByte()
            }
        }
        return GrayImage(newW, newH, out)
    }

    private fun bilinearClamped(src: GrayImage, x: Double, y: Double): Int {
        // Clamping keeps coordinates in range, so bilinear never returns its fill and edge pixels
        // are repeated.
        val cx = x.coerceIn(0.0, src.width - 1.0)
        val cy = y.coerceIn(0.0, src.height - 1.0)
        return bilinear(src, cx, cy, 255)
    }

    /** reflect-101 边界函数。 */
    private fun reflect101(index: Int, count: Int): Int {
        // A single row or column reflects onto itself.
        if (count <= 1) return 0
        var i = index
        // Mirroring does not repeat the edge: with count 5, −1 maps to 1 and 5 maps to 3, which
        // covers the ±1 offsets that gaussianBlur3 uses.
        if (i < 0) i = -i
        if (i >= count) i = 2 * count - i - 2
        return i
    }
}

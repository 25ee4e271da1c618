/*
 * Stores a single-channel 8-bit image as a row-major byte array. get masks each byte back to
 * 0–255. fromBitmap builds the image by weighting the red, green and blue of each ARGB pixel.
 */
package com.braratix.omr

import android.graphics.Bitmap

/**
 * 轻量灰度图像（单通道，每像素 0-255）。纯 Kotlin，无 OpenCV 依赖。
 *
 * 坐标约定：x 向右递增，y 向下递增（与位图一致）。
 * 数据按行主序存储：data[y * width + x]。
 */
class GrayImage(val width: Int, val height: Int, val data: ByteArray) {
    init {
        require(data.size == width * height) { "灰度数据尺寸不匹配" }
    }

    operator fun get(x: Int, y: Int): Int = data[y * width + x].toInt() and 0xFF

    operator fun set(x: Int, y: Int, v: Int) {
        // Only the low 8 bits are stored, so 256 is stored as 0.
        data[y * width + x] = v.toByte()
    }

    fun copy(): GrayImage = GrayImage(width, height, data.copyOf())

    companion object {
        /** 从 Bitmap 取亮度作为灰度（非 ARGB8888 会转换）。 */
        fun fromBitmap(bmp: Bitmap): GrayImage {
            val w = bmp.width
            val h = bmp.height
            val argb = IntArray(w * h)
            bmp.getPixels(argb, 0, w, 0, 0, w, h)
            val out = ByteArray(w * h)
            for (i in argb.indices) {
                val px = argb[i]
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                // The weights sum to 256, so shr 8 acts as the division and white (255,255,255)
                // stays 255; alpha is ignored.
                out[i] = ((r * 77 + g * 150 + b * 29) shr 8).toByte()
            }
            return GrayImage(w, h, out)
        }
    }
}

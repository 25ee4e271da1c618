/*
 * Wraps a row-major byte image where any nonzero byte is ink.
 */
package com.braratix.omr

/** 墨水 = 非零字节。扁平行主序字节数组。 */
class BinaryMask(val width: Int, val height: Int, val data: ByteArray) {
    init { require(data.size == width * height) { "二值数据尺寸不匹配" } }

    /**
     * Byte (x, y) sits at y*width+x, so width 10 and (3, 2) reads byte 23; only the array index is
     * range-checked.
     */
    fun isInk(x: Int, y: Int): Boolean = data[y * width + x].toInt() and 0xFF != 0
    fun inkCount(): Long = data.count { it.toInt() != 0 }.toLong()
}

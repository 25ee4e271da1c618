/*
 * File-private data holder of dimensions, a ratio, an origin and a boolean patch.
 */
package com.braratix.omr

private data class AnalyzeKeyComp(val w: Int, val h: Int, val ratio: Float, val x0: Int, val y0: Int, val patch: BooleanArray)

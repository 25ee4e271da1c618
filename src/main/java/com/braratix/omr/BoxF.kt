package com.braratix.omr

/** 浮点外接框（x0, y0, x1, y1）。 */
data class BoxF(val x0: Float, val y0: Float, val x1: Float, val y1: Float)

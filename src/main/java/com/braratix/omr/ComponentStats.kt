package com.braratix.omr

/** 单个连通域的外接框 + 面积。 */
data class ComponentStats(val x: Int, val y: Int, val w: Int, val h: Int, val area: Int)

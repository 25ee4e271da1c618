package com.braratix.omr

/** 四元组：analyzeKey 依次返回五度数、升降号、置信度、升降号个数。 */
data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

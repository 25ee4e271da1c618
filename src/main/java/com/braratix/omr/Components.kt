package com.braratix.omr

/** 连通域结果：标签图 + 每域统计。 */
class Components(val width: Int, val height: Int, val labels: IntArray, val stats: List<ComponentStats?>)

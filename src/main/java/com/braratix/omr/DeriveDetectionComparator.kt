package com.braratix.omr

/** 检测结果按中心 x 升序。 */
internal val detectionByCx: Comparator<Detection> = compareBy<Detection> { it.cx }

package com.braratix.omr

/** 按 Pair 的第一个分量（x）升序。 */
internal val assignClefsByX: Comparator<Pair<Float, *>> = compareBy<Pair<Float, *>> { it.first }

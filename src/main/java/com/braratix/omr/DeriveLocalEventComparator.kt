package com.braratix.omr

/** 本地事件按 x 升序。 */
internal val localEventByX: Comparator<Derive.LocalEvent> = compareBy<Derive.LocalEvent> { it.x }

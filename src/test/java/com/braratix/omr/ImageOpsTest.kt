package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Test

class ImageOpsTest {
    @Test
    fun otsuPutsTheWholeDarkClassBelowTheThreshold() {
        // 40 pixels at 30 and 60 at 220: callers take g < T as the dark class
        val page = GrayImage(10, 10, ByteArray(100) { (if (it < 40) 30 else 220).toByte() })
        assertEquals(31, ImageOps.otsu(page))
    }
}

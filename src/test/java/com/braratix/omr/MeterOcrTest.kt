/*
 * Draws a digit pair on a detected staff and checks that MeterOcr.readMeter reads the upper and
 * lower numbers from a time_sig box, and gives null when one half is blank.
 */
package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeterOcrTest {
    /** A staff with [top] over [bottom] drawn at x 100, read from the box around them. */
    private fun read(top: String, bottom: String): Triple<Int, Int, Float>? {
        val bmp = Scores.draw(draw = { c, p ->
            p.textSize = 46f
            c.drawText(top, 100f, Scores.TOP + 2 * Scores.SPACE + 1, p)
            c.drawText(bottom, 100f, Scores.TOP + 4 * Scores.SPACE + 1, p)
        })
        val gray = GrayImage.fromBitmap(bmp)
        val staff = Geometry.detectStaves(gray).staves.single()
        // The box reaches from 2 px above the top line to 4 px below the bottom one, x 96..134
        // around the digits.
        val box = Detection("time_sig", 96f, Scores.TOP - 2, 134f, Scores.TOP + 4 * Scores.SPACE + 4)
        return MeterOcr(RuntimeEnvironment.getApplication()).use { it.readMeter(gray, staff, box) }
    }

    @Test
    fun readsTheDrawnDigits() {
        for ((t, b) in listOf(3 to 4, 6 to 8, 2 to 2)) {
            val m = read("$t", "$b")!!
            assertEquals(t to b, m.first to m.second)
        }
    }

    @Test
    fun emptyHalfIsUnreadable() {
        assertNull(read("", "4"))
    }
}

/*
 * Runs OrtEngine.detect on drawn bitmaps and checks the class, source-pixel position and
 * confidence of each returned box, and that overlapping boxes of one class come back as one.
 */
package com.braratix.omr

import android.graphics.Bitmap
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrtEngineTest {
    /**
     * Each call opens its own engine and closes it through use.
     */
    private fun detect(bmp: Bitmap) = OrtEngine(RuntimeEnvironment.getApplication()).use { it.detect(bmp) }

    @Test
    fun detectsHeadsInSourcePixels() {
        // wide and tall pictures are padded on different sides; boxes come back in source pixels
        for ((w, h, dy) in listOf(Triple(1200, 400, 0f), Triple(700, 1300, 500f))) {
            // Steps are 8 px half-spaces below TOP; each oval spans -6.5..+8.5 around that, so its
            // centre is 1 px lower.
            val heads = listOf(150f to 0, 300f to 3, 450f to 8)
            val bmp = Scores.draw(w, h, draw = { c, p ->
                c.translate(0f, dy)
                for ((x, s) in heads) c.drawOval(x - 10, Scores.TOP + s * 8 - 6.5f, x + 10, Scores.TOP + s * 8 + 8.5f, p)
            })
            // Sorting by cx lines the boxes up with the heads, which are drawn left to right.
            val dets = detect(bmp).sortedBy { it.cx }
            assertEquals(3, dets.size)
            for ((d, head) in dets.zip(heads)) {
                assertEquals("notehead_filled", d.cls)
                assertEquals(head.first, d.cx, 2f)
                assertEquals(Scores.TOP + head.second * 8 + 1 + dy, d.cy, 2f)
                // Heights must stay within 8..24 px of the 15 px drawn, and every kept box clears
                // the confidence threshold.
                assertTrue(d.h in 8f..24f && d.confidence >= OrtEngine.CONF_THRESHOLD)
            }
        }
    }

    @Test
    fun suppressesOverlappingBoxesOfOneClass() {
        // two nested hollow frames are two time signatures whose boxes overlap by IOU 0.55
        val dets = detect(Scores.draw(600, 600, staff = false, draw = { c, p ->
            p.style = Paint.Style.STROKE; p.strokeWidth = 4f
            c.drawRect(202f, 202f, 248f, 323f, p); c.drawRect(211f, 211f, 239f, 314f, p)
        }))
        // Only one box survives, though two frames are drawn.
        assertEquals(listOf("time_sig"), dets.map { it.cls })
    }
}

package com.braratix.omr

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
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
    private fun detect(bmp: Bitmap) = OrtEngine(RuntimeEnvironment.getApplication()).use { it.detect(bmp) }

    private fun iou(a: Detection, b: Detection): Float {
        val iw = max(0f, min(a.x1, b.x1) - max(a.x0, b.x0)); val ih = max(0f, min(a.y1, b.y1) - max(a.y0, b.y0))
        return iw * ih / (a.w * a.h + b.w * b.h - iw * ih)
    }

    @Test
    fun detectsHeadsInSourcePixels() {
        // wide and tall pictures are padded on different sides; boxes come back in source pixels
        for ((w, h, dy) in listOf(Triple(1200, 400, 0f), Triple(700, 1300, 500f))) {
            val heads = listOf(150f to 0, 300f to 3, 450f to 8)
            val bmp = Scores.draw(w, h, draw = { c, p ->
                c.translate(0f, dy)
                for ((x, s) in heads) c.drawOval(x - 10, Scores.TOP + s * 8 - 6.5f, x + 10, Scores.TOP + s * 8 + 8.5f, p)
            })
            val dets = detect(bmp).sortedBy { it.cx }
            assertEquals(3, dets.size)
            for ((d, head) in dets.zip(heads)) {
                assertEquals("notehead_filled", d.cls)
                assertEquals(head.first, d.cx, 2f)
                assertEquals(Scores.TOP + head.second * 8 + 1 + dy, d.cy, 2f)
                assertTrue(d.h in 8f..24f && d.confidence >= OrtEngine.CONF_THRESHOLD)
            }
        }
    }

    @Test
    fun suppressesOverlappingBoxes() {
        // a large solid block gives many equal peaks: NMS keeps boxes that overlap at most IOU 0.5
        val dets = detect(Scores.draw(600, 600, staff = false, draw = { c, p -> c.drawRect(200f, 200f, 260f, 260f, p) }))
        assertTrue(dets.size > 1)
        for (a in dets) for (b in dets) if (a !== b) assertTrue(iou(a, b) <= OrtEngine.IOU_THRESHOLD)
        assertTrue(dets.all { abs(it.cx - 230f) < 30f && abs(it.cy - 230f) < 30f })
    }
}

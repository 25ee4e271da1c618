/*
 * Draws staves with Scores and checks what Geometry finds: line heights through lineY, the space,
 * the skew, measure edges from barlines and systems of stacked staves. Positions are compared in
 * source pixels within tolerances, with edges first rounded to tens.
 */
package com.braratix.omr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeometryTest {
    private fun gray(bmp: android.graphics.Bitmap) = GrayImage.fromBitmap(bmp)

    @Test
    fun findsStaffLinesAndImageBarlines() {
        val r = Geometry.reconstruct(gray(Scores.draw(bars = listOf(400f, 800f))), emptyList())
        val st = r.staves.single()
        assertEquals(Scores.SPACE, st.space, 0.5f)
        // Each line is 2 px thick from TOP + i × 16, so its centre is 1 px lower.
        for (i in 0 until 5) assertEquals(Scores.TOP + i * Scores.SPACE + 1, st.lineY(i, 600f), 1f)
        // The staff's own ends, 50 and 1150, become the outer edges around the barlines at 400 and
        // 800.
        assertEquals(listOf(50f, 400f, 800f, 1150f), st.measureEdges.map { Math.round(it / 10f) * 10f })
        assertEquals(2, r.debug["barlines_image"])
    }

    @Test
    fun mapsSkewedLinesBackToTheImage() {
        // a staff 1000 px long, drawn turned by 5 degrees about (1200, 152)
        val bmp = Scores.draw(w = 2400, h = 500, staff = false, draw = { c, p ->
            c.rotate(5f, 1200f, 152f)
            for (i in 0 until 5) c.drawRect(700f, Scores.TOP + i * Scores.SPACE, 1700f, Scores.TOP + i * Scores.SPACE + 2, p)
        })
        val r = Geometry.detectStaves(gray(bmp))
        // The 5° turn drawn on the canvas is reported with the opposite sign.
        assertEquals(-5f, r.debug["skew_angle"] as Float, 0.5f)
        val tan = Math.tan(Math.toRadians(5.0)).toFloat()
        // At x 900 the top line lies 300 × tan 5° ≈ 26 px above its height of 121 at the pivot; at
        // 1500 it lies the same distance below.
        for (x in listOf(900f, 1500f)) assertEquals(Scores.TOP + 1 + (x - 1200f) * tan, r.staves.single().lineY(0, x), 2f)
    }

    @Test
    fun findsStavesInSmallImagesAndWithALineMissing() {
        // 1000 x 300 is read at twice its size; the staff spans 30% of the width
        val small = Scores.draw(h = 300, w = 1000, staff = false, draw = { c, p ->
            for (i in 0 until 5) c.drawRect(100f, Scores.TOP + i * Scores.SPACE, 400f, Scores.TOP + i * Scores.SPACE + 2, p)
        })
        // The space comes back as 16, in the small image's own pixels.
        assertEquals(Scores.SPACE, Geometry.detectStaves(gray(small)).staves.single().space, 0.5f)
        val broken = Scores.draw(staff = false, draw = { c, p ->
            for (i in listOf(0, 1, 3, 4)) c.drawRect(50f, Scores.TOP + i * Scores.SPACE, 1150f, Scores.TOP + i * Scores.SPACE + 2, p)
        })
        val st = Geometry.detectStaves(gray(broken)).staves.single()
        assertEquals(Scores.SPACE, st.space, 0.5f)
        assertEquals(Scores.TOP + 2 * Scores.SPACE + 1, st.lineY(2, 600f), 1f)
    }

    @Test
    fun groupsNearStavesIntoOneSystemWithSharedEdges() {
        // the lower staff starts at x 600, after the first barline
        val bmp = Scores.draw(h = 500, bars = listOf(400f, 800f), draw = { c, p ->
            for (i in 0 until 5) c.drawRect(600f, 250f + i * Scores.SPACE, 1150f, 252f + i * Scores.SPACE, p)
        })
        val staves = Geometry.reconstruct(gray(bmp), emptyList()).staves.sortedBy { it.topY }
        assertEquals(2, staves.size)
        assertEquals(staves[0].systemId, staves[1].systemId)
        // The lower staff keeps the shared barline at 800 but not the one at 400, which lies left
        // of its start; its own ends give 600 and 1150.
        assertEquals(listOf(600f, 800f, 1150f), staves[1].measureEdges.map { Math.round(it / 10f) * 10f })
    }

    @Test
    fun fallsBackToBarlineDetectionsWithoutLines() {
        val bars = listOf(Detection("barline", 300f, 100f, 303f, 164f), Detection("barline", 700f, 100f, 703f, 164f))
        val r = Geometry.reconstruct(gray(Scores.draw(staff = false)), bars)
        val st = r.staves.single()
        // The barline boxes span y 100..164, so the staff is taken as 64 / 4 = 16 per space from
        // 100.
        assertEquals(16f, st.space)
        assertEquals(100f, st.topY)
        // The edges are the barline centres, 301.5 and 701.5, between the image sides 0 and 1200.
        assertEquals(listOf(0f, 301.5f, 701.5f, 1200f), st.measureEdges)
        assertTrue(r.debug.containsKey("staff_fallback"))
    }
}

package com.braratix.omr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Draws test scores: one five-line staff (top line at y 120, space 16), barlines and filled heads. */
object Scores {
    const val TOP = 120f
    const val SPACE = 16f

    /** Heads are (x, half-spaces below the top line); the picture is drawn [scale] times larger. */
    fun draw(
        w: Int = 1200, h: Int = 400, heads: List<Pair<Float, Int>> = emptyList(),
        bars: List<Float> = emptyList(), staff: Boolean = true, scale: Float = 1f,
        draw: (Canvas, Paint) -> Unit = { _, _ -> },
    ): Bitmap {
        val bmp = Bitmap.createBitmap((w * scale).toInt(), (h * scale).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        c.scale(scale, scale)
        val p = Paint().apply { color = Color.BLACK; typeface = Typeface.DEFAULT_BOLD }
        if (staff) for (i in 0 until 5) c.drawRect(50f, TOP + i * SPACE, w - 50f, TOP + i * SPACE + 2, p)
        for (x in bars) c.drawRect(x - 1, TOP, x + 2, TOP + 4 * SPACE + 2, p)
        for ((x, step) in heads) {
            val y = TOP + step * SPACE / 2 + 1
            c.drawOval(RectF(x - 10, y - 7.5f, x + 10, y + 7.5f), p)
        }
        draw(c, p)
        return bmp
    }

    /** Eight quarter heads in two measures: F5 D5 B4 G4 | E4 G4 B4 C5. */
    val EIGHT = listOf(150f to 0, 260f to 2, 370f to 4, 480f to 6, 700f to 8, 810f to 6, 920f to 4, 1030f to 3)

    /** A level staff from x 0 to 1000 with its top line at [top] and spaces of 10. */
    fun flatStaff(id: String = "S0", top: Float = 100f, edges: List<Float> = emptyList()) =
        Staff(id, (0 until 5).map { StaffLine(it, listOf(0f to top + it * 10, 1000f to top + it * 10), emptyList()) }, 10f, 0f, 1000f)
            .also { it.measureEdges.addAll(edges) }

    fun base64(bmp: Bitmap): String =
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            .let { Base64.getEncoder().encodeToString(it.toByteArray()) }
}

/*
 * Calls OmrPlugin.recognize through a PluginCall as JavaScript would, then checks the JSObject it
 * resolves with or the message it rejects with. The answer comes through the listener, so each
 * test waits on a CompletableFuture, and handleOnDestroy runs after every test. The last test
 * shows that destroy lets a queued call finish and then refuses new ones.
 */
package com.braratix.omr

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.CompletableFuture
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OmrPluginTest {
    private val plugin = OmrPlugin().apply { context = RuntimeEnvironment.getApplication() }

    @After
    fun destroy() = plugin.handleOnDestroy()

    /** Resolves to the JSObject, or to the reject message. */
    private fun recognize(image: String?): Any = start(image).get(3, TimeUnit.MINUTES)

    /**
     * Resolve and reject complete the same future, so callers tell them apart by type: a JSObject
     * or a String.
     */
    private fun start(image: String?): CompletableFuture<Any> {
        val out = CompletableFuture<Any>()
        // With a null image the key is left out altogether.
        val data = JSObject().apply { if (image != null) put("imageBase64", image) }
        plugin.recognize(PluginCall(data, object : PluginCall.Listener {
            override fun resolved(data: JSObject) { out.complete(data) }
            override fun rejected(message: String, error: Exception?) { out.complete(message) }
        }))
        return out
    }

    private fun pitches(res: JSObject): List<String> {
        val notes = res.getJSONArray("notes")
        return (0 until notes.length()).map { notes.getJSONObject(it).getString("pitch") }
    }

    @Test
    fun recognizesDrawnScore() {
        val png = Scores.base64(Scores.draw(heads = Scores.EIGHT, bars = listOf(600f)))
        // A data-URL prefix is accepted here; readsTheDrawnMeter passes bare base64.
        val res = recognize("data:image/png;base64,$png") as JSObject
        assertEquals(1200, res.getInt("width"))
        // Nine detections, eight of them filled heads, as the detection_classes count below
        // confirms.
        assertEquals(9, res.getJSONArray("detections").length())
        assertEquals(listOf("F5", "D5", "B4", "G4", "E4", "G4", "B4", "C5"), pitches(res))
        assertEquals(2, res.getJSONArray("measures").length())
        assertEquals(1, res.getJSONArray("staves").length())
        val xml = res.getString("musicXml")
        assertTrue(xml.contains("<measure number=\"2\">"))
        // Each quarter head is written as a 480-tick quarter.
        assertTrue(xml.contains("<step>F</step><octave>5</octave></pitch><duration>480</duration><type>quarter</type>"))
        assertEquals(8, res.getJSONObject("meta").getJSONObject("detection_classes").getInt("notehead_filled"))
    }

    @Test
    fun readsTheDrawnMeter() {
        // 3 over 4 after the clef area, then two full 3/4 measures
        val heads = listOf(250f to 4, 350f to 5, 450f to 3, 700f to 2, 800f to 6, 900f to 4)
        val png = Scores.base64(Scores.draw(heads = heads, bars = listOf(600f), draw = { c, p ->
            p.textSize = 46f
            c.drawText("3", 100f, Scores.TOP + 2 * Scores.SPACE + 1, p)
            c.drawText("4", 100f, Scores.TOP + 4 * Scores.SPACE + 1, p)
        }))
        val res = recognize(png) as JSObject
        assertEquals("[3,4]", res.getJSONArray("time_sig").toString())
        assertEquals("ocr_digit", res.getJSONObject("meta").getString("time_source"))
        assertEquals(listOf("B4", "A4", "C5", "D5", "G4", "B4"), pitches(res))
        assertEquals(2, res.getJSONArray("measures").length())
    }

    @Test
    fun rejectsBadInput() {
        // An absent key and an empty string are rejected alike.
        assertEquals("缺少 imageBase64", recognize(null))
        assertEquals("缺少 imageBase64", recognize(""))
        // A base64 string that does not decode as an image gets the decode-failure message.
        assertEquals("OMR 识别失败：图片解码失败", recognize("bm90IGFuIGltYWdl"))
        // No staff lines gives the no-staff message; a staff with nothing on it gives the no-notes
        // message.
        assertEquals("OMR 识别失败：未检测到谱表，请确认是五线谱曲谱照片",
            recognize(Scores.base64(Scores.draw(staff = false, heads = Scores.EIGHT))))
        assertEquals("OMR 识别失败：未识别到音符，请确认图片清晰且包含完整谱表",
            recognize(Scores.base64(Scores.draw())))
    }

    @Test
    fun downsamplesImagesOver24MegaPixels() {
        // 6000 x 4100 is 24.6 M pixels: decoded at half size
        val big = Scores.draw(h = 820, heads = Scores.EIGHT, bars = listOf(600f), scale = 5f)
        val res = recognize(Scores.base64(big)) as JSObject
        // The width and height in the result are those of the halved decode, not of the file.
        assertEquals(3000, res.getInt("width"))
        assertEquals(2050, res.getInt("height"))
        assertEquals(listOf("F5", "D5", "B4", "G4", "E4", "G4", "B4", "C5"), pitches(res))
    }

    @Test(expected = RejectedExecutionException::class)
    fun destroyFinishesQueuedCallsAndStopsTheWorker() {
        // The first call runs to completion before the next one is started.
        assertTrue(recognize(Scores.base64(Scores.draw(heads = Scores.EIGHT))) is JSObject)
        // This call is not awaited, so destroy comes while it is still queued or running.
        val queued = start(Scores.base64(Scores.draw(heads = Scores.EIGHT)))
        plugin.handleOnDestroy()
        assertTrue(queued.get(3, TimeUnit.MINUTES) is JSObject)
        // After destroy, a new call throws RejectedExecutionException instead of being queued.
        recognize(Scores.base64(Scores.draw(heads = Scores.EIGHT)))
    }
}

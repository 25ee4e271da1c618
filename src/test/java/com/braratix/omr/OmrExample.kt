/*
 * The start: does Capacitor's part for one call of Omr.recognize({ imageBase64 }) on the image
 * file named by -Domr.image. It creates the plugin, gives it the app context, sends the base64
 * image as a PluginCall, prints what resolve or reject hands back, then calls handleOnDestroy.
 * Android is Robolectric (native graphics, so Canvas really paints).
 */
package com.braratix.omr

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OmrExample {
    @Test
    fun recognize() {
        val image = File(System.getProperty("omr.image") ?: error("give the image: -Domr.image=path"))
        val plugin = OmrPlugin().apply { context = RuntimeEnvironment.getApplication() }
        val data = JSObject().apply { put("imageBase64", Base64.getEncoder().encodeToString(image.readBytes())) }
        val outcome = CompletableFuture<String>()
        plugin.recognize(PluginCall(data, object : PluginCall.Listener {
            override fun resolved(data: JSObject) { outcome.complete(data.toString(2)) }
            override fun rejected(message: String, error: Exception?) { outcome.complete("rejected: $message") }
        }))
        println(outcome.get(5, TimeUnit.MINUTES))
        plugin.handleOnDestroy()
    }
}

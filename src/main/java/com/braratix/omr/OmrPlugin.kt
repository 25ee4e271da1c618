/*
 * Runs optical music recognition on one base64 image per call and returns the results to
 * JavaScript. recognize decodes the image and downsamples very large ones, then passes it through
 * OrtEngine detection, Geometry staff reconstruction, Assemble and Derive. It rejects the call
 * when no staff or no note or rest is found, then adds debug metadata to the score. It builds a
 * JSObject from the detections, the Export.toMap fields and the MusicXML. The engine and the meter
 * OCR are created lazily on first use and are shared by all calls until handleOnDestroy closes
 * them.
 */
package com.braratix.omr

import android.graphics.BitmapFactory
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * OMR Capacitor 插件（ORT 推理）。
 *
 * identifier = "Omr"，方法 recognize({ imageBase64 })
 * → JSObject { width, height, detections[], elapsedMs, musicXml, …Export.toMap 各字段 }。
 */
@CapacitorPlugin(name = "Omr")
class OmrPlugin : Plugin() {

    /**
     * Both fields are volatile so the unlocked first read in the double-checked getters sees a
     * fully built instance published from any thread.
     */
    @Volatile private var engine: OrtEngine? = null
    @Volatile private var meter: MeterOcr? = null
    // 单线程串行执行识别任务
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Double-checked locking: the second read inside synchronized stops two threads from each
     * building an OrtEngine. meterOcr locks on the same monitor.
     */
    private fun engine(): OrtEngine = engine ?: synchronized(this) {
        engine ?: OrtEngine(context).also { engine = it }
    }

    private fun meterOcr(): MeterOcr = meter ?: synchronized(this) {
        meter ?: MeterOcr(context).also { meter = it }
    }

    @PluginMethod
    fun recognize(call: PluginCall) {
        val base64 = call.getString("imageBase64")
        // Missing input is rejected on the caller's thread, before any work is queued.
        if (base64.isNullOrBlank()) {
            call.reject("缺少 imageBase64")
            return
        }
        // All requests run on one worker thread, in submission order, so the shared engines are
        // never used by two recognitions at once.
        io.execute {
            try {
                val t0 = System.currentTimeMillis()
                // Accepts both raw base64 and data URLs by dropping everything up to the first
                // comma.
                val data = Base64.decode(
                    if (base64.contains(",")) base64.substringAfter(",") else base64, Base64.DEFAULT,
                )
                // 先只取尺寸，再按总像素 ≤24M 逐级 2 倍降采样（最多 8 倍）
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("图片解码失败")
                var sample = 1
                // Example: for 8000×6000 (48M pixels), sample 1 gives 48M, which is over 24M, so
                // sample becomes 2 and gives 12M, and the loop stops. Sample never goes past 8,
                // even if the image is still larger.
                while (bounds.outWidth.toLong() * bounds.outHeight / (sample.toLong() * sample) > 24_000_000L && sample < 8) {
                    sample *= 2
                }
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                    ?: throw IllegalArgumentException("图片解码失败")
                val tDecode = System.currentTimeMillis()
                // Detection runs on the downsampled bitmap, so every bbox is in its pixel space,
                // which matches the width and height sent back.
                val detections = engine().detect(bitmap)
                val tInfer = System.currentTimeMillis()
                val gray = GrayImage.fromBitmap(bitmap)
                val geometry = Geometry.reconstruct(gray, detections)
                val assembled = Assemble.assemble(geometry.staves, detections, gray = gray)
                val score = Derive.derive(geometry.staves, assembled, detections, gray, meterOcr = meterOcr())
                // 未检出谱表或音符时按错误拒绝
                if (geometry.staves.isEmpty()) {
                    throw IllegalArgumentException("未检测到谱表，请确认是五线谱曲谱照片")
                }
                if (score.notes.none { it.kind == "note" || it.kind == "rest" }) {
                    throw IllegalArgumentException("未识别到音符，请确认图片清晰且包含完整谱表")
                }
                score.meta["image_size"] = listOf(bitmap.width, bitmap.height)
                score.meta["detections"] = detections.size
                score.meta["geometry"] = geometry.debug
                score.meta["detection_classes"] = detections.groupingBy { it.cls }.eachCount()
                // Three durations: decoding, inference, and post-processing up to this point.
                score.meta["timing_ms"] = listOf(
                    tDecode - t0, tInfer - tDecode, System.currentTimeMillis() - tInfer,
                )
                val tExport0 = System.currentTimeMillis()
                val out = JSObject()
                out.put("width", bitmap.width)
                out.put("height", bitmap.height)
                val detJs = JSArray()
                for (d in detections) {
                    val o = JSObject()
                    o.put("cls", d.cls)
                    o.put("bbox", JSArray(listOf(d.x0, d.y0, d.x1, d.y1)))
                    o.put("confidence", d.confidence)
                    detJs.put(o)
                }
                out.put("detections", detJs)
                // Export.toMap 的各字段逐项转为 JS 结构
                Export.toMap(score).forEach { (k, v) -> out.put(k, toJs(v)) }
                out.put("musicXml", Export.musicXml(score))
                // Measured up to tExport0, so the time spent building the response is not
                // included.
                out.put("elapsedMs", tExport0 - t0)
                call.resolve(out)
            } catch (e: Exception) {
                call.reject("OMR 识别失败：${e.message}", e)
            }
        }
    }

    // Export.toMap 输出的 Map/List/标量 → JSObject/JSArray 原生结构
    @Suppress("UNCHECKED_CAST")
    private fun toJs(v: Any?): Any? = when (v) {
        // Converts recursively. null becomes JSONObject.NULL so the key still appears, map keys
        // are turned into strings, and Float is widened to Double.
        null -> JSONObject.NULL
        is Map<*, *> -> JSObject().also { o -> v.forEach { (k, value) -> o.put("$k", toJs(value)) } }
        is List<*> -> JSArray().also { a -> v.forEach { a.put(toJs(it)) } }
        is Float -> v.toDouble()
        else -> v
    }

    /**
     * The engines are closed on the worker after the running and queued recognitions, so none
     * runs on a closed session. The fields are cleared after close, so a later call to engine()
     * or meterOcr() would build new instances.
     */
    override fun handleOnDestroy() {
        if (!io.isShutdown) io.execute {
            engine?.close()
            engine = null
            meter?.close()
            meter = null
        }
        io.shutdown()               // 停接新任务，排队的识别做完后再释放引擎
        super.handleOnDestroy()
    }
}

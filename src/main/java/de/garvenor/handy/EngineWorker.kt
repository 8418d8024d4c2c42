package de.garvenor.handy

import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the vision engine on its own thread: takes the camera frames, keeps the upright luminance
 * frame and hands every step (or every third while the rate is reduced) to the listener.
 */
class EngineWorker(private val listener: Listener) {
    interface Listener {
        fun onStep(step: JSONObject, frameToResultMs: Double)
        fun onCalibration(result: JSONObject)
        fun onAutoCalibration(result: JSONObject)
        fun onArmed(result: JSONObject)
    }

    /** One upright luminance frame; never changed once published. */
    private class Frame(val luma: ByteArray, val width: Int, val height: Int)

    private val thread = HandlerThread("vision180-engine").apply { start() }
    val handler = Handler(thread.looper)
    // Clockwise degrees that make the sensor image upright; set on the worker thread.
    var rotation = 0
    private val engine = NativeEngine.create()
    @Volatile private var frame: Frame? = null
    @Volatile private var reduced = false
    private var frames = 0L

    fun onFrame(image: Image) {
        val start = System.nanoTime()
        val f = upright(image.planes[0], image.width, image.height, rotation)
        frame = f
        // Reduced rate: only every third frame is analysed.
        if (reduced && frames++ % 3 != 0L) return
        val step = JSONObject(NativeEngine.process(engine, f.luma, f.width, f.height, image.timestamp))
        listener.onStep(step, (System.nanoTime() - start) / 1e6)
    }

    private fun upright(plane: Image.Plane, w: Int, h: Int, rot: Int): Frame {
        val buf = plane.buffer
        val rs = plane.rowStride; val ps = plane.pixelStride
        val turned = rot == 90 || rot == 270
        val uw = if (turned) h else w; val uh = if (turned) w else h
        val out = ByteArray(uw * uh)
        for (y in 0 until uh) for (x in 0 until uw) {
            // Sensor pixel shown at upright (x, y) after turning clockwise by rot.
            val sx: Int; val sy: Int
            when (rot) {
                90 -> { sx = y; sy = h - 1 - x }
                180 -> { sx = w - 1 - x; sy = h - 1 - y }
                270 -> { sx = w - 1 - y; sy = x }
                else -> { sx = x; sy = y }
            }
            out[y * uw + x] = buf.get(sy * rs + sx * ps)
        }
        return Frame(out, uw, uh)
    }

    fun frameSize(): IntArray = frame?.let { intArrayOf(it.width, it.height) } ?: intArrayOf(0, 0)

    fun render(bitmap: Bitmap): Boolean {
        val f = frame ?: return false
        return NativeEngine.render(f.luma, f.width, f.height, bitmap)
    }

    fun renderBoard(bitmap: Bitmap, boardToImage: String, radiusMm: Double): Boolean {
        val f = frame ?: return false
        return NativeEngine.renderBoard(f.luma, f.width, f.height, JSONArray(boardToImage), radiusMm, bitmap)
    }

    /** Runs [block] on the latest frame on the worker thread; without a frame: NO_CAMERA_FRAME. */
    private fun withFrame(answer: (JSONObject) -> Unit, block: (Frame) -> String) {
        handler.post {
            val f = frame
            answer(if (f == null) JSONObject().put("accepted", false).put("error", "NO_CAMERA_FRAME")
            else JSONObject(block(f)))
        }
    }

    fun calibrate(u: Double, v: Double) = withFrame(listener::onCalibration) {
        NativeEngine.calibrate(it.luma, it.width, it.height, u, v)
    }

    fun calibrateUp(upDeg: Double) = withFrame(listener::onCalibration) {
        NativeEngine.calibrateUp(it.luma, it.width, it.height, upDeg)
    }

    fun calibratePrior(b2i: JSONArray) = withFrame(listener::onAutoCalibration) {
        NativeEngine.calibratePrior(it.luma, it.width, it.height, b2i)
    }

    fun arm(b2i: JSONArray, detection: Settings.Detection) = withFrame(listener::onArmed) {
        NativeEngine.arm(engine, it.luma, it.width, it.height, b2i,
            detection.missRadiusMm, detection.shaftMinMm, detection.missRequiresStrong)
    }

    fun disarm() { handler.post { NativeEngine.disarm(engine) } }

    fun adopt(x: Double, y: Double, field: String, level: String) {
        handler.post { listener.onStep(JSONObject(NativeEngine.adopt(engine, x, y, field, level)), 0.0) }
    }

    fun setDiagnostics(on: Boolean) { handler.post { NativeEngine.setDiagnostics(engine, on) } }

    fun setReducedRate(on: Boolean) { reduced = on }

    fun close() {
        handler.post { NativeEngine.destroy(engine); thread.quitSafely() }
    }
}

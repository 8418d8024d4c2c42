package de.garvenor.handy

import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import org.json.JSONArray
import org.json.JSONObject

class EngineWorker(private val listener: Listener) {
    interface Listener {
        fun onStep(step: JSONObject, frameToResultMs: Double)
        fun onCalibration(result: JSONObject)
        fun onAutoCalibration(result: JSONObject)
        fun onArmed(result: JSONObject)
    }
    private val thread = HandlerThread("vision180-engine").apply { start() }
    val handler = Handler(thread.looper)
    var rotation = 0
    fun onFrame(image: Image): Unit = TODO()
    fun frameSize(): IntArray = intArrayOf(0, 0)
    fun render(bitmap: Bitmap): Boolean = false
    fun renderBoard(bitmap: Bitmap, boardToImage: String, radiusMm: Double): Boolean = TODO()
    fun calibrate(u: Double, v: Double): Unit = TODO()
    fun calibrateUp(upDeg: Double): Unit = TODO()
    fun calibratePrior(b2i: JSONArray): Unit = TODO()
    fun arm(b2i: JSONArray, detection: Settings.Detection): Unit = TODO()
    fun disarm() {}
    fun adopt(x: Double, y: Double, field: String, level: String): Unit = TODO()
    fun setDiagnostics(on: Boolean) {}
    fun setReducedRate(on: Boolean) {}
    fun close() { thread.quitSafely() }
}

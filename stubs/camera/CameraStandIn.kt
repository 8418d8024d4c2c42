package de.garvenor.handy

// Stand-in for the phone's back camera (a device; Robolectric gives no frames). It registers a back
// camera in Robolectric's CameraManager (1280×720 YUV, sensor turned 90°, zoom 1..4) and draws
// YUV_420_888 frames of a dartboard seen under a chosen homography (board mm → upright image px),
// with darts at given board mm, a hand, or a plain grey view. The look, in luminance: a tiled wall
// (165/215, 30 mm tiles fixed to the board plane), the dark number ring out to 225 mm, dark (35)
// and light (200) sectors with the 20 dark, red (80) and green (110) doubles, trebles and bulls.
// A dart is bright (255): a 5 px shaft 45 px up from its tip and a flight above; the camera looks
// up at the board, so the tip is the dart's lowest point.

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Range
import android.util.Size
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the camera sees: the board under [h], darts (board mm), a hand at image px, or nothing. */
data class Scene(
    val h: DoubleArray,
    val darts: List<Pair<Double, Double>> = emptyList(),
    val hand: Pair<Double, Double>? = null,
    val plain: Boolean = false,
)

object CameraStandIn {
    const val WIDTH = 1280
    const val HEIGHT = 720
    const val SENSOR_ORIENTATION = 90

    /** Registers the back camera, so CameraController finds it. */
    fun register(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        if ("0" in manager.cameraIdList) return
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(ch)
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 2250))
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, Size(WIDTH, HEIGHT)).build())
        Shadow.extract<ShadowCameraManager>(manager).addCamera("0", ch)
    }

    /** Board → upright image: centre at (cx, cy), [pxPerMm], the 20 turned by [turnDeg] clockwise. */
    fun homography(cx: Double, cy: Double, pxPerMm: Double, turnDeg: Double = 0.0): DoubleArray {
        val a = Math.toRadians(turnDeg)
        return doubleArrayOf(pxPerMm * cos(a), -pxPerMm * sin(a), cx, pxPerMm * sin(a), pxPerMm * cos(a), cy, 0.0, 0.0, 1.0)
    }

    /** [h] as seen with [zoom] (about the centre of a [w]×[ht] image). */
    fun zoomed(h: DoubleArray, zoom: Double, w: Int, ht: Int): DoubleArray {
        val c = doubleArrayOf(w / 2.0, ht / 2.0)
        return DoubleArray(9) { if (it < 6) zoom * h[it] + (1 - zoom) * c[it / 3] * h[6 + it % 3] else h[it] }
    }

    /** Upright luminance, [w]×[ht]. */
    fun draw(scene: Scene, w: Int, ht: Int): ByteArray {
        val out = ByteArray(w * ht)
        if (scene.plain) { out.fill(128.toByte()); return out }
        val m = NativeEngine.invert(scene.h)
        for (v in 0 until ht) for (u in 0 until w) {
            val z = m[6] * u + m[7] * v + m[8]
            out[v * w + u] = look((m[0] * u + m[1] * v + m[2]) / z, (m[3] * u + m[4] * v + m[5]) / z).toByte()
        }
        for ((x, y) in scene.darts) {
            val tip = BoardView.project(scene.h, x, y)
            val tu = tip[0].toInt(); val tv = tip[1].toInt()
            for (v in tv - 60..tv) for (u in tu - 7..tu + 7) {
                val shaft = v >= tv - 45 && u in tu - 2..tu + 2
                if ((shaft || v < tv - 45) && u in 0 until w && v in 0 until ht) out[v * w + u] = 255.toByte()
            }
        }
        scene.hand?.let { (hu, hv) ->
            for (v in 0 until ht) for (u in 0 until w)
                if (hypot((u - hu) / 70.0, (v - hv) / 110.0) <= 1.0) out[v * w + u] = 150.toByte()
        }
        return out
    }

    private fun look(x: Double, y: Double): Int {
        val r = hypot(x, y)
        if (r > 225.0) return if ((floor(x / 30) + floor(y / 30)).toInt() % 2 == 0) 165 else 215
        if (r > 170.0) return 35
        if (r <= 6.35) return 80
        if (r <= 16.0) return 110
        val dark = NativeEngine.sector(x, y) % 2 == 0
        val ring = r in 99.0..107.0 || r > 162.0
        return if (ring) (if (dark) 80 else 110) else (if (dark) 35 else 200)
    }

    /** The YUV_420_888 sensor image (WIDTH×HEIGHT) whose view turned clockwise by [rotation] is [upright]. */
    fun image(upright: ByteArray, rotation: Int, timestampNs: Long): Image {
        val w = WIDTH; val h = HEIGHT
        val uw = if (rotation % 180 == 90) h else w
        val y = ByteArray(w * h)
        // The inverse of EngineWorker's turn: upright (x, y) shows sensor (sx, sy).
        for (i in upright.indices) {
            val ux = i % uw; val uy = i / uw
            val s = when (rotation) { 90 -> uy + (h - 1 - ux) * w; 180 -> (w - 1 - ux) + (h - 1 - uy) * w
                270 -> (w - 1 - uy) + ux * w; else -> i }
            y[s] = upright[i]
        }
        val chroma = ByteArray(w * h / 4) { 128.toByte() }
        return YuvImage(w, h, timestampNs, arrayOf(YuvPlane(y, w), YuvPlane(chroma, w / 2), YuvPlane(chroma.copyOf(), w / 2)))
    }

    private class YuvPlane(private val data: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    private class YuvImage(private val w: Int, private val h: Int, private val ts: Long,
                           private val planes: Array<Plane>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = ts
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }
}

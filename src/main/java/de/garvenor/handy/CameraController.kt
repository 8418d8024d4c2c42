/*
 * Opens the first back-facing camera on the given Handler's thread, streams YUV frames into an
 * ImageReader and passes the newest frame to onImage, closing it afterwards. Public methods post
 * their work to the handler, so the camera objects are only changed on that thread. After open,
 * the camera's onOpened callback builds a session, and each configured session or change of zoom,
 * lock or extra surface rebuilds the repeating request in repeat(). Every completed capture stores
 * lastResult, which lock, exposureValues and exposureInfo read; those last two read it without
 * posting, alongside the @Volatile zoom.
 */
package de.garvenor.handy

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import kotlin.math.abs
import kotlin.math.min

/**
 * onImage and onEvent run on the handler's thread; the Image is closed as soon as onImage returns,
 * so it must not be kept.
 */
class CameraController(
    private val context: Context,
    private val handler: Handler,
    private val onImage: (Image) -> Unit,
    private val onEvent: (String) -> Unit,
) {
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var extraSurface: Surface? = null
    private var characteristics: CameraCharacteristics? = null
    private var activeArray: Rect? = null
    private var fpsRange: Range<Int>? = null
    /**
     * Focus distance taken from the last result when locking; null means repeat uses no manual
     * focus.
     */
    private var lockedFocus: Float? = null

    @Volatile private var lastResult: TotalCaptureResult? = null
    @Volatile var zoom: Float = 1f
        private set
    var locked: Boolean = false
        private set
    var sensorOrientation: Int = 90
        private set
    var size: Size = Size(1280, 720)
        private set
    /**
     * Stays 1..1 until open reads the camera, so setZoom before then clamps every value to 1.
     */
    @Volatile var zoomRange: ClosedFloatingPointRange<Float> = 1f..1f
        private set

    @SuppressLint("MissingPermission")
    fun open(): Boolean = handler.post {
        val manager = context.getSystemService(CameraManager::class.java)
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        }
        if (id == null) { onEvent("Keine Rückkamera gefunden"); return@post }
        val ch = manager.getCameraCharacteristics(id)
        characteristics = ch
        activeArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val maxZoom = if (Build.VERSION.SDK_INT >= 30)
            ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper
        else ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
        // Caps zoom at 4 and never below 1: a maximum of 10 gives 1..4, while null or 0.5 gives
        // 1..1.
        zoomRange = 1f..(min(4f, maxZoom ?: 1f).coerceAtLeast(1f))
        // Re-clamps a zoom set earlier against the new range.
        zoom = zoom.coerceIn(zoomRange)
        sensorOrientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // Throws on the handler thread if the camera reports no stream configuration map.
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val sizes = map.getOutputSizes(ImageFormat.YUV_420_888).toList()
        size = chooseSize(sizes)
        // Prefers exactly 30–30 fps, else the range topping at 30 with the highest lower bound
        // (15–30 beats 7–30); null leaves the fps range unset in repeat.
        fpsRange = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.let { ranges ->
        ranges.firstOrNull { it.lower == 30 && it.upper == 30 }
            ?: ranges.filter { it.upper == 30 }.maxByOrNull { it.lower }
    }

        val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 4)
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try { onImage(image) } finally { image.close() }
        }, handler)
        reader = imageReader

        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { device = camera; createSession() }
            // Clearing device makes createSession and repeat return early until the camera is
            // opened again.
            override fun onDisconnected(camera: CameraDevice) { camera.close(); device = null; onEvent("Kamera getrennt") }
            override fun onError(camera: CameraDevice, error: Int) { camera.close(); device = null; onEvent("Kamerafehler $error") }
        }, handler)
    }

    /**
     * One-shot callback run after the next session is configured, then cleared; each
     * setExtraSurface call replaces it.
     */
    private var onSessionReady: (() -> Unit)? = null

    /**
     * If the camera is not open yet, createSession returns at once and the ready callback waits
     * for the session built from onOpened.
     */
    fun setExtraSurface(surface: Surface?, ready: (() -> Unit)? = null): Boolean = handler.post {
        extraSurface = surface
        onSessionReady = ready
        createSession()
    }

    // Wartet, bis AE und AF eingeschwungen sind (höchstens 5 s), und sperrt dann
    // Belichtung, Weißabgleich und den Fokusabstand.
    fun lock(done: (() -> Unit)? = null): Boolean = handler.post {
        // Polls every 100 ms; a state of null counts as settled, so with no result yet the lock
        // happens at once without a focus distance.
        fun waitUntilSettled(start: Long) {
            val result = lastResult
            val aeStable = result?.get(CaptureResult.CONTROL_AE_STATE).let {
                it == null || it == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                    it == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
            }
            val afStable = result?.get(CaptureResult.CONTROL_AF_STATE).let {
                it == null || it == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                    it == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                    it == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            }
            // Locks anyway after 5000 ms, even if AE or AF never settled.
            if ((aeStable && afStable) || SystemClock.elapsedRealtime() - start >= 5000L) {
                lockedFocus = result?.get(CaptureResult.LENS_FOCUS_DISTANCE)
                locked = true
                repeat()
                // exposureInfo now ends with the locked marker, which is cut off here.
                onEvent("Belichtung, Weißabgleich und Fokus gesperrt (" + exposureInfo().substringBefore(" · gesperrt") + ")")
                // done runs 300 ms after the locked request has been submitted.
                done?.let { handler.postDelayed({ it() }, 300L) }
            } else {
                handler.postDelayed({ waitUntilSettled(start) }, 100L)
            }
        }
        waitUntilSettled(SystemClock.elapsedRealtime())
    }

    /**
     * Values outside the range are clamped, e.g. 6 with range 1..4 becomes 4.
     */
    fun setZoom(value: Float) = handler.post { zoom = value.coerceIn(zoomRange); repeat() }

    fun unlock() = handler.post { locked = false; lockedFocus = null; repeat() }

    // Eingestellte Settings des letzten Bildes: Belichtungszeit (ms) und ISO.
    fun exposureValues(): Pair<Double, Int>? {
        val result = lastResult ?: return null
        val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: return null
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return null
        return exposure / 1e6 to iso
    }

    fun exposureInfo(): String {
        // Empty text before any capture has completed; missing values show as "?".
        val result = lastResult ?: return ""
        val ms = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { "%.1f ms".format(it / 1e6) } ?: "?"
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: "?"
        val state = if (locked) " · gesperrt" else ""
        return "Belichtung $ms · ISO $iso · Zoom %.1f×$state".format(zoom)
    }

    /**
     * Each close runs in runCatching so one failure does not skip the rest; extraSurface and
     * characteristics are kept.
     */
    fun close() = handler.post {
        runCatching { session?.close() }
        runCatching { device?.close() }
        runCatching { reader?.close() }
        session = null; device = null; reader = null
    }

    private fun createSession() {
        val camera = device ?: return
        val surfaces = listOfNotNull(reader?.surface, extraSurface)
        // The old session is closed and cleared first, so repeat does nothing until onConfigured
        // sets the new one.
        runCatching { session?.close() }
        session = null
        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // session must be set before repeat, which returns early while it is null.
                session = s; repeat(); onSessionReady?.invoke(); onSessionReady = null
            }
            // On failure session stays null and any pending ready callback is kept.
            override fun onConfigureFailed(s: CameraCaptureSession) { onEvent("Kamerasitzung konnte nicht konfiguriert werden") }
        }, handler)
    }

    private fun repeat() {
        val s = session ?: return
        val camera = device ?: return
        val chars = characteristics ?: return
        // The record template is used whenever an extra output surface is attached.
        val template = if (extraSurface != null) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
        val request = camera.createCaptureRequest(template)
        reader?.surface?.let { request.addTarget(it) }
        extraSurface?.let { request.addTarget(it) }
        request.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        fpsRange?.let { request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        // Optical stabilisation is only switched off if the camera lists OFF as a supported mode.
        chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?.takeIf { CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF in it }
            ?.let { request.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF) }
        if (Build.VERSION.SDK_INT >= 30) {
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
        } else {
            // Crops the centre of the sensor by the zoom factor: a 4000×3000 array at zoom 2 gives
            // a 2000×1500 rectangle from (1000, 750) to (3000, 2250).
            activeArray?.let { array ->
                val w = (array.width() / zoom).toInt(); val h = (array.height() / zoom).toInt()
                request.set(CaptureRequest.SCALER_CROP_REGION,
                    Rect(array.centerX() - w / 2, array.centerY() - h / 2, array.centerX() + w / 2, array.centerY() + h / 2))
            }
        }
        val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toList().orEmpty()
        // A minimum focus distance of 0 means a fixed-focus lens, so no manual focus is set.
        val hasFocus = (chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) > 0f
        if (locked) {
            request.set(CaptureRequest.CONTROL_AE_LOCK, true)
            request.set(CaptureRequest.CONTROL_AWB_LOCK, true)
            val focus = lockedFocus
            // Holds the stored distance with AF off when possible, else falls back to AF auto,
            // which does not scan by itself without a trigger.
            if (hasFocus && focus != null && CameraMetadata.CONTROL_AF_MODE_OFF in afModes) {
                request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                request.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus)
            } else if (CameraMetadata.CONTROL_AF_MODE_AUTO in afModes) {
                request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
            }
        } else if (CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO in afModes) {
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        }
        s.setRepeatingRequest(request.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                lastResult = result
            }
        }, handler)
    }

    companion object {
        // 1280×720 zuerst; sonst die 16:9-Größe (mit Toleranz, ≤1080 Zeilen) nächst an 720 Zeilen;
        // Fallback: Größe mit der Pixelzahl nächst an 1280×720.
        fun chooseSize(sizes: List<Size>): Size {
            sizes.firstOrNull { it.width == 1280 && it.height == 720 }?.let { return it }
            val wide = sizes.filter { abs(it.width * 9 - it.height * 16) <= 16 && it.height <= 1080 }
            wide.minByOrNull { abs(it.height - 720) }?.let { return it }
            // Fallback by pixel count: against 921600 pixels, 1024×768 (786432) beats 1600×1200
            // (1920000).
            return sizes.minByOrNull { abs(it.width * it.height - 1280 * 720) }!!
        }

        /**
         * Maps rotation index 1, 2, 3 to 90, 180, 270 degrees and anything else to 0; sensor 90
         * with index 3 gives (90 − 270 + 360) % 360 = 180.
         */
        fun uprightRotation(sensorOrientation: Int, displayRotation: Int): Int {
            val d = when (displayRotation) { 1 -> 90; 2 -> 180; 3 -> 270; else -> 0 }
            return (sensorOrientation - d + 360) % 360
        }
    }
}

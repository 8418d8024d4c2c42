package de.garvenor.handy

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import kotlin.math.abs
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener,
    Cloud.Listener, WebRemote.Host, SecondCamera.Listener, SensorEventListener {

    private val ui = Handler(Looper.getMainLooper())
    private var cameraStarted = false
    private lateinit var settings: Settings
    private lateinit var outbox: Outbox
    private lateinit var cloud: Cloud
    private lateinit var camera: CameraController

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private lateinit var updater: Updater
    private lateinit var uploader: ReportUploader
    // UI
    private lateinit var statusText: TextView
    private lateinit var zoomText: TextView
    private lateinit var infoText: TextView

    // A zoom change pauses play; 1.2 s after the last change zoomSettled runs.
    private var zoomResume = false
    private var zoomRecalibration = false
    private val zoomSettled = Runnable { finishZoom() }

    // Remote control: browser UI served from remote.html.
    private lateinit var remote: WebRemote
    private lateinit var second: SecondCamera

    private lateinit var worker: EngineWorker

    private lateinit var recorder: Recorder
    private var mode = Mode.STARTING

    private val previewLoop = object : Runnable {
        override fun run() {
            ui.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        settings = Settings(this)
        outbox = Outbox(this)
        recorder = Recorder(this)
        buildUi()

        worker = EngineWorker(this)
        // Frames go to the worker's handler; messages are posted to the main thread because the
        // TextView may only be touched there.
        camera = CameraController(this, worker.handler, worker::onFrame,
            { msg -> ui.post {
                infoText.text = msg
            } })

        cloud = Cloud(settings, outbox, "0.1.21", this,
            !settings.secondCamera)
        uploader = ReportUploader(filesDir,
            settings.hardwareId, { cloud.currentToken() })
        uploader.enabled = settings.diagnosticsUpload
        worker.setDiagnostics(uploader.enabled)
        updater = Updater(this, "0.1.21",
            22, { cloud.currentToken() },
            { s -> ui.post { onUpdateState(s) } })
        cloud.start()

        second = SecondCamera(this)
        if (!settings.secondCamera) {
            second.configure(settings.secondAddress, settings.secondPin)
            second.start()
        }

        val html = assets.open("remote.html").bufferedReader().use { it.readText() }
        remote = WebRemote(html, settings.remotePin, this, mapOf(
            "/fonts/Orbitron.ttf" to ("font/ttf" to loadAsset("fonts/Orbitron.ttf")),
            "/fonts/SpaceGrotesk.ttf" to ("font/ttf" to loadAsset("fonts/SpaceGrotesk.ttf")),
            "/logo.png" to ("image/png" to loadAsset("logo.png")),
        ))
        remote.start()

        val sensorManager = (getSystemService(Context.SENSOR_SERVICE)) as SensorManager
        (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        startCameraWhenAllowed()
        watchHeat()
        ui.post(previewLoop)
    }

    private fun loadAsset(name: String) =
        assets.open(name).use { it.readBytes() }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // An empty result counts as a denial.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            statusText.text = "Ohne Kamerazugriff ist keine Erkennung möglich."
            return
        }
        cameraStarted = true
        startCamera()
    }

    override fun onDestroy() {
        // Posted callbacks are dropped first so zoomSettled and previewLoop cannot run against
        // closed components.
        ui.removeCallbacksAndMessages(null)
        if (recorder.active) recorder.stop()
        camera.close()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .unregisterListener(this)
        remote.stop()
        second.stop()
        cloud.close()
        uploader.close()
        updater.close()
        worker.close()
        super.onDestroy()
    }

    /** Low-pass filtered gravity vector, used by checkOrientation. */
    private val gravity = FloatArray(3)
    private var gravityAt = 0L

    override fun onSensorChanged(event: SensorEvent) {
        // The first reading seeds the filter directly (k = 1) so the zeroed array does not drag
        // it; later readings move 20% of the way, e.g. 9.0 and a reading of 10.0 give 9.2.
        val k = if (gravityAt == 0L) 1f else 0.2f
        for (i in 0..2) gravity[i] += k * (event.values[i] - gravity[i])
        gravityAt = SystemClock.elapsedRealtime()
    }

    /** Image-up angle from the motion sensors, if current. */
    private fun imageUpDeg(): Double? {
        // With no reading yet, or none for over 5 s, there is no angle and checkOrientation leaves
        // the calibration untouched.
        if (gravityAt == 0L || SystemClock.elapsedRealtime() - gravityAt > 5000) return null
        return Orientation.imageUpDeg(
            gravity[0], gravity[1],
            @Suppress("DEPRECATION") windowManager.defaultDisplay.rotation)
    }

    /**
     * Checks the saved calibration against the motion sensors (the 20 hangs at
     * the top). If it is confidently off by whole sectors, the calibration is
     * rotated, saved and reported.
     */
    private fun checkOrientation(cal: Settings.Calibration): Settings.Calibration {
        val upDeg = imageUpDeg() ?: return cal
        val src = BoardView.homography(cal.boardToImage)
        val check = Orientation.check(src, upDeg)
        // The calibration is only rewritten when it is off by whole sectors and the check is
        // confident.
        if (check.bestOffset == 0 || !check.confident) return cal
        val fixed = cal.copy(
            boardToImage = Orientation.toJson(Orientation.rotate(src, check.bestOffset)))
        settings.calibration = fixed
        infoText.text =
            "Kalibrierung korrigiert: bisher wurde die ${check.savedTwentyIs} als 20 gezählt " +
                "(Lagesensor: die 20 hängt oben)."
        uploader.note("orientation_fix", JSONObject()
            .put("offset", check.bestOffset)
            .put("saved_twenty_was", check.savedTwentyIs)
            .put("up_deg", upDeg)
            .put("error_deg", check.errorDeg)
            .put("half_width_deg", check.halfWidthDeg)
            .put("old", cal.boardToImage)
            .put("new", fixed.boardToImage))
        return fixed
    }

    private fun changeZoom(value: Float) {
        val z = value.coerceIn(camera.zoomRange)
        // Changes under 0.01 are ignored, so they neither pause play nor restart the settle timer.
        if (abs(z - camera.zoom) < 0.01f) return
        // zoomResume records that play was stopped by the zoom change.
        if (mode == Mode.PLAYING) { zoomResume = true; stopPlaying() }
        camera.zoom = z
        settings.zoom = z
        zoomText.text = "Zoom %.1f×".format(z)
        statusText.text = "Zoom %.1f× …".format(z)
        // The pending callback is removed first, so finishZoom runs once, 1.2 s after the last
        // change.
        ui.removeCallbacks(zoomSettled)
        ui.postDelayed(zoomSettled, 1_200)
    }

    private fun finishZoom() {
        // In these modes the next calibration captures the new zoom anyway, so no re-measure from
        // the saved one is needed.
        if (mode == Mode.STARTING || mode == Mode.CALIBRATING ||
            mode == Mode.REVIEW) {
            // Calibration is running or about to run: only re-lock the camera.
            camera.unlock()
            camera.lock { ui.post {
                if (mode == Mode.CALIBRATING) {
                    statusText.text = "Board leer lassen und auf das rote Feld der 20 tippen."
                }
            } }
            // A calibration awaiting review was taken at the old zoom, so it is dropped for a new
            // one.
            if (mode == Mode.REVIEW) { setMode(Mode.CALIBRATING) }
            return
        }
        // Without a saved calibration there is nothing to re-measure, so setup starts.
        val cal = settings.calibration ?: run { setMode(Mode.SETUP); return }
        camera.unlock()
        statusText.text = "Zoom geändert – vermesse Board neu …"
        // The flag is set on the UI thread before calibratePrior, once the camera has re-locked.
        camera.lock { ui.post { zoomRecalibration = true
            worker.calibratePrior(cal.boardToImage) } }
    }

}

package de.garvenor.handy

import android.app.Activity
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    /** App screens; HOME has an empty title. */
    private enum class Screen(val title: String) {
        HOME(""), PLAY("Spielen"), CALIBRATE("Kalibrieren"),
        SETTINGS("Einstellungen"), ACCOUNT("Konto"),
    }

    private val ui = Handler(Looper.getMainLooper())

    private lateinit var board: BoardView

    private lateinit var camera: CameraController

    private lateinit var settings: Settings

    private lateinit var worker: EngineWorker

    private lateinit var recorder: Recorder

    private lateinit var cloud: Cloud

    private lateinit var uploader: ReportUploader

    private lateinit var setupCard: LinearLayout

    private var zoomResume = false

    @Volatile private var lastFrameAt = 0L
    @Volatile private var running = false
    @Volatile private var lastResult: JSONObject = JSONObject()

    private lateinit var statusText: TextView
    private lateinit var infoText: TextView

    private var mode: Mode? = null
    private var reviewCheck: SetupCheck.Result? = null

    private var pendingCalibration: JSONObject? = null
    private var startAfterCalibration = false

    /** Cloud command waiting for its result to be reported. */
    private var pendingCommand: Pair<String, String>? = null

    override fun boardState(): Pair<JSONObject, JSONObject> {
        // The frame counts as fresh only if it arrived within the last 500 ms. A negative
        // difference, from an unset or future timestamp, is never fresh.
        val fresh = SystemClock.elapsedRealtime() - lastFrameAt in 0..500
        // The board reports active only while running, receiving fresh frames and not in a
        // rejected calibration state.
        val active = running && fresh && lastResult.optString("status") != "CALIBRATION_REJECTED"
        val entriesArr = lastResult.optJSONArray("entries")
        val dartCount = entriesArr?.length() ?: 0
        val takeout = lastResult.optJSONObject("engine_flags")?.optBoolean("takeout") == true
        val phase = lastResult.optString("status")
        val takeoutPhase = takeout ||
            phase == "DART_REMOVED" || phase == "EMPTY_PENDING"
        val status = when {
            !running -> "Stopped"
            !active -> "Starting"
            // A third dart forces the takeout state even when the engine has raised no takeout
            // flag or phase.
            takeoutPhase || dartCount >= 3 -> "Takeout"
            else -> "Throw"
        }
        val state = JSONObject()
            .put("status", status)
            .put("running", active)
            .put("nativePhase", lastResult.opt("status") ?: JSONObject.NULL)
            .put("nativeReason", lastResult.opt("reason") ?: JSONObject.NULL)
            .put("dartCount", dartCount)
            .put("takeoutPending", active && takeoutPhase)
            .put("handConfirmed", false)
            .put("engineFlags", lastResult.opt("engine_flags") ?: JSONObject.NULL)
            .put("localTest", false)
            .put("calibrating", false)
            .put("startupPending", false)
            .put("resetPending", false)
            .put("scoringTransport", "board-service-v1")
            .put("controlVersion", 1)
            .put("controlCommands", JSONArray(listOf("start", "stop", "reset", "calibrate")))
            .put("device", "phone")
            .put("cameraCount", 1)
        val health = JSONObject()
            .put("isOpened", lastFrameAt != 0L)
            .put("isRunning", running && fresh)
            .put("cameras", JSONArray().put(
                JSONObject().put("id", 0).put("isOpened", lastFrameAt != 0L).put("isRunning", fresh)
            ))
        return state to health
    }

    // ---------- calibration ----------

    private fun startCalibration() {
        stopPlaying()
        reviewCheck = null
        if (::setupCard.isInitialized) Ui.showSetupCheck(setupCard, null)
        camera.unlock()
        setMode(Mode.CALIBRATING)
        statusText.text = "Belichtung wird eingestellt … (Board zu klein? Mit zwei Fingern heranzoomen)"
        // Let the exposure settle on the dartboard, then lock the camera parameters.
        ui.postDelayed({
            camera.lock {
                ui.post {
                    // The mode may have changed during the one-second delay or the camera lock, so
                    // a stale callback must not start calibrating.
                    if (mode != Mode.CALIBRATING) return@post
                    val upDeg = imageUpDeg()
                    // Without an upward direction the engine cannot find the 20 by itself, so the
                    // user is asked to tap it.
                    if (upDeg == null) {
                        statusText.text = "Board leer lassen und auf das rote Feld der 20 tippen."
                    } else {
                        statusText.text = "Suche Board und 20 … (Board leer lassen)"
                        worker.calibrateUp(upDeg)
                    }
                }
            }
        }, 1000L)
    }

    /** Frame tap while calibrating or reviewing: calibrate from the tapped 20. */
    fun onBoardTap(u: Double, v: Double) {
        if (mode == Mode.CALIBRATING || mode == Mode.REVIEW) {
            statusText.text = "Kalibriere …"
            worker.calibrate(u, v)
        }
    }

    private fun acceptCalibration() {
        // Accepting with no pending result does nothing.
        val result = pendingCalibration ?: return
        val size = result.optJSONArray("image_size")
        saveCalibration(result, size)
        infoText.text = "Kalibrierung gespeichert."
        setMode(Mode.READY)
        // The flag is cleared before arming so that only one calibration triggers play.
        if (startAfterCalibration) {
            startAfterCalibration = false
            showScreen(Screen.PLAY)
            armNow()
        } else {
            showScreen(Screen.HOME)
        }
    }

    private fun saveCalibration(result: JSONObject, size: JSONArray?) {
        settings.calibration = Settings.Calibration(
            boardToImage = result.getJSONArray("board_to_image"),
            width = size?.optInt(0) ?: 0,
            height = size?.optInt(1) ?: 0,
            createdMs = System.currentTimeMillis(),
        )
        // The zoom is stored so that armNow can detect and restore a changed zoom before playing.
        settings.calibrationZoom = camera.zoom
        evaluateSetup(result)?.let {
            settings.setupCheck = it.toJson()
            if (::setupCard.isInitialized) Ui.showSetupCheck(setupCard, it)
            uploader.note("setup_check", it.toJson())
        }
        recorder.note("calibration", result)
    }

    // ---------- play ----------

    private fun armNow() {
        val cal = settings.calibration
        val orientOk = cal?.let { checkOrientation(it) }
        if (cal == null || orientOk == null) {
            statusText.text = "Bitte zuerst kalibrieren."
            // Any waiting cloud command is answered with a failure instead of being left open.
            finishCommand(false, "NO_CALIBRATION")
            return
        }
        val frame = worker.frameSize()
        // The live frame must have exactly the calibrated size. For example, 1920×1080 against a
        // stored 1280×720 is refused.
        if (frame[0] != orientOk.width || frame[1] != orientOk.height) {
            statusText.text = "Kamerabild ${frame[0]}×${frame[1]} passt nicht zur Kalibrierung " +
                "${orientOk.width}×${orientOk.height} – neu kalibrieren."
            finishCommand(false, "CALIBRATION_SIZE_MISMATCH")
            return
        }
        // If the zoom differs from the calibration zoom, restore it first and
        // resume arming afterwards.
        if (abs(settings.calibrationZoom - camera.zoom) > 0.01f) {
            zoomResume = true
            finishZoom()
            return
        }
        board.setHomography(BoardView.homography(orientOk.boardToImage))
        statusText.text = "Starte – Board muss leer sein …"
        worker.arm(orientOk.boardToImage, settings.detection)
    }

    private fun stopPlaying() {
        // running is cleared first, so boardState reports "Stopped" even while the worker is still
        // disarming.
        running = false
        worker.disarm()
        board.setMarks(emptyList())
        if (mode == Mode.PLAYING) setMode(Mode.READY)
    }

    private fun finishCommand(ok: Boolean, message: String) {
        // Without a pending command nothing is sent. It is cleared before sending, so each command
        // gets at most one result.
        val (deviceId, commandId) = pendingCommand ?: return
        pendingCommand = null
        cloud.commandResult(deviceId, commandId, ok, message)
    }

    // ---------- recorder ----------

    private fun toggleRecording() {
        if (recorder.active) {
            // The camera is detached from the recording surface first, and the recorder is stopped
            // only after that completes, on the main thread.
            camera.setExtraSurface(null) {
                ui.post {
                    recorder.stop()
                    updateButtons()
                    infoText.text = "Aufnahme gespeichert: ${recorder.folder}"
                }
            }
        } else {
            val size = camera.size
            val info = JSONObject()
                .put("format", "vision180-phone-recording-v1")
                .put("app_version", "0.1.21")
                .put("engine_abi", runCatching { JSONObject(NativeEngine.abiInfo()) }.getOrNull()
                    ?: JSONObject.NULL)
                .put("sensor_orientation", camera.sensorOrientation)
                .put("rotation", worker.rotation)
                .put("calibration", settings.calibration?.let {
                    JSONObject().put("board_to_image", it.boardToImage)
                        .put("width", it.width).put("height", it.height)
                } ?: JSONObject.NULL)
                .put("detection", settings.detection.let {
                    JSONObject()
                        .put("miss_radius_mm", it.missRadiusMm)
                        .put("shaft_min_mm", it.shaftMinMm)
                        .put("miss_requires_strong", it.missRequiresStrong)
                })
            // If prepare throws, the message is shown, recording stays off and no surface is
            // attached to the camera.
            val surface = runCatching { recorder.prepare(size.width, size.height, info) }
            surface.exceptionOrNull()?.let {
                infoText.text = "Aufnahme nicht möglich: ${it.message}"
                return
            }
            camera.setExtraSurface(surface.getOrThrow()) {
                ui.post {
                    // Recording starts only once the camera is writing to the new surface.
                    recorder.start()
                    updateButtons()
                    infoText.text = "Aufnahme läuft: ${recorder.folder}"
                }
            }
        }
    }

}

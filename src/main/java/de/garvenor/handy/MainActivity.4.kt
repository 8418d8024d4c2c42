package de.garvenor.handy

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host, SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }
    private lateinit var uploader: ReportUploader

    private lateinit var worker: EngineWorker
    private lateinit var camera: CameraController
    private lateinit var mode: Mode
    private var secondStatus: TextView? = null
    private lateinit var infoText: TextView
    private lateinit var recorder: Recorder
    private lateinit var remote: WebRemote
    private lateinit var second: SecondCamera
    private lateinit var settings: Settings
    private val ui = Handler(Looper.getMainLooper())
    @Volatile private var drift: DoubleArray? = null
    @Volatile private var lastFrameAt = 0L
    private var healthAt = 0L

    private fun captureFrame(): Bitmap? {
        val size = worker.frameSize()
        // A non-positive width means no frame is available yet.
        if (size[0] <= 0) return null
        val bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)
        // A failed render recycles the bitmap so no unrendered frame is handed to the uploader.
        return if (worker.render(bitmap)) bitmap else { bitmap.recycle(); null }
    }

    private fun battery(): JSONObject {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return JSONObject()
            .put("temperature_c", (intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0)
            .put("level", intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1)
            .put("plugged", (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
    }

    // --- EngineWorker.Listener ----------------------------------------------------------------

    override fun onStep(step: JSONObject, frameToResultMs: Double) {
        // Stamped before the error check, so failing frames still count as recent activity.
        lastFrameAt = SystemClock.elapsedRealtime()
        if (recorder.active) recorder.log(step, frameToResultMs)
        if (step.has("error")) {
            ui.post { infoText.text = step.optString("error") }
            if (uploader.enabled) uploader.note("frame_error", step)
            return
        }
        val result = step.optJSONObject("result")
        // second-camera steps don't feed the rate estimate
        if (!step.has("second_camera")) updateRate(step)
        // The drift estimate is replaced only when a step carries a homography; otherwise the
        // previous one stays.
        step.optJSONObject("registration")?.optJSONArray("h")?.let { drift = BoardView.homography(it) }
        if (uploader.enabled && !step.isNull("snapshot")) {
            // For example "a3-r2" for arm count 3, round 2.
            val key = "a$armCount-r${result?.optInt("round") ?: 0}"
            uploader.step(key, step, frameToResultMs)
            // one keyframe for each detection-relevant change
            if (result != null && shouldCapture(step, result)) {
                uploader.event(key, step, frameToResultMs, captureFrame())
            }
        }
        val now = SystemClock.elapsedRealtime()
        // healthAt starts at 0, so the first enabled step normally reports, then at most once per
        // 60 s.
        if (uploader.enabled && now - healthAt >= 60_000) {
            healthAt = now
            uploader.note("health", JSONObject()
                .put("battery", battery()).put("latency_ms", frameToResultMs)
                .put("exposure", camera.exposureInfo())
                .put("gate", step.optJSONObject("gate") ?: JSONObject.NULL)
                .put("upload_pending", uploader.pending).put("upload_done", uploader.uploaded))
        }
        if (result != null) {
            // Stored before posting, so readers off the UI thread see the result before onResult
            // runs.
            lastResult = result
            lastLatencyMs = frameToResultMs
            ui.post { onResult(result, frameToResultMs) }
        }
    }

    // --- auto-keyframe triggers ----------------------------------------------------------------

    private var lastCaptureKey: String? = null
    private var lastCaptureAt = 0L

    private fun shouldCapture(step: JSONObject, result: JSONObject): Boolean {
        val status = result.optString("status")
        // An unchanged READY, or a READY without a reason, never produces a keyframe.
        if (status == "READY" && result.optBoolean("unchanged")) return false
        if (status == "READY" && result.optString("reason").isEmpty()) return false
        // Without a snapshot the epoch part reads "null", so such steps still share one key.
        val key = "$status|${result.optString("reason")}|" +
            step.optJSONObject("snapshot")?.optInt("epoch")
        // Repeated keys and captures within 250 ms are skipped; hand/dart states
        // (DART_CANDIDATE/DART_REMOVED/EMPTY_RESET) always shoot.
        val criticalHand = status in setOf("DART_CANDIDATE", "DART_REMOVED", "EMPTY_RESET")
        val now = SystemClock.elapsedRealtime()
        // Critical states bypass the dedupe but still update the key and time, which resets the
        // 250 ms window for the next ordinary capture.
        if (!criticalHand && (key == lastCaptureKey || now - lastCaptureAt < 250)) return false
        lastCaptureKey = key
        lastCaptureAt = now
        return true
    }

    // --- second-camera fusion ------------------------------------------------------------------

    @Volatile private var lastResult: JSONObject? = null
    @Volatile private var lastLatencyMs = 0.0
    @Volatile private var ownDarts: JSONArray? = null   // darts of the own game (host side)
    @Volatile private var ownRound = 0
    private val ownSeenAt = HashMap<String, Long>()     // stable key → first-seen ms
    private fun trackOwnDarts(result: JSONObject) {
        val entries = result.optJSONArray("entries") ?: return
        val round = result.optInt("round", ownRound)
        // A new round drops all first-seen times; a missing "round" keeps the current one.
        if (round != ownRound) { ownSeenAt.clear(); ownRound = round }
        val now = System.currentTimeMillis()
        val list = JSONArray()
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            val xy = e.optJSONArray("board_xy_nominal_mm") ?: continue
            val field = e.optJSONObject("field")
            val label = field?.optString("label").orEmpty().ifEmpty { field?.optString("selected_field").orEmpty() }
            // key from round, id and truncated position
            val key = "$round:${e.optInt("id")}:${xy.optDouble(0).toInt()}:${xy.optDouble(1).toInt()}"
            // "weak" applies only when the confidence object is absent; a missing "level" yields
            // an empty string.
            val level = e.optJSONObject("confidence")?.optString("level") ?: "weak"
            list.put(JSONObject().put("id", e.optInt("id"))
                .put("x", xy.optDouble(0)).put("y", xy.optDouble(1))
                .put("field", label).put("level", level)
                .put("seen_ms", ownSeenAt.getOrPut(key) { now }))
        }
        ownDarts = list
    }

    // --- WebRemote.Host ------------------------------------------------------------------------

    @Volatile private var secondText: String? = null

    override fun secondState(): JSONObject? {
        if (!settings.secondCamera) return null
        // Without login, a second-camera device only reveals that it is locked.
        if (!loggedIn()) return JSONObject().put("role", "locked")
        return JSONObject().put("role", "second").put("now_ms", System.currentTimeMillis())
            .put("playing", mode == Mode.PLAYING)
            .put("round", ownRound).put("darts", if (mode == Mode.PLAYING) ownDarts else JSONArray())
            .put("calibrated", settings.calibration != null)
    }

    override fun pairInfo(): JSONObject = if (settings.secondCamera) {
        JSONObject().put("role", "second").put("url", remote.url() ?: "").put("pin", settings.remotePin)
    } else {
        JSONObject().put("role", "main")
    }

    /** Board image as JPEG; null when not logged in. */
    override fun secondBoard(radiusMm: Double): ByteArray? =
        if (loggedIn()) mediaSource().boardJpeg(0, radiusMm) else null

    // --- Auto-Pairing via Account-Erkennung ----------------------------------------------------

    @Volatile private var armCount = 0
    override fun onPeers(peers: JSONArray) {
        ui.post {
            // Auto-pairing only ever configures a MAIN phone; a device that is itself the
            // second camera never rewrites its pair target from the peer list.
            if (settings.secondCamera) return@post
            val list = (0 until peers.length()).mapNotNull { peers.optJSONObject(it) }
            // Only the first peer with role "second" is used.
            val peer = list.firstOrNull { it.optString("role") == "second" } ?: return@post
            val url = peer.optString("url")
            val pin = peer.optString("pin")
            if (url.isEmpty() || pin.isEmpty()) return@post
            val address = url.removePrefix("http://")
            // Unchanged target and PIN: skip reconfiguring to avoid reconnecting on every peer
            // update.
            if (address == settings.secondAddress && pin == settings.secondPin) return@post
            settings.secondAddress = url.removePrefix("http://")
            settings.secondPin = pin
            second.configure(settings.secondAddress, settings.secondPin)
            infoText.text = "Zweithandy gefunden – verbinde automatisch."
            refreshTiles()
        }
    }

    override fun onSecondDetected() {
        ui.post {
            // Persisted before the dialog; the non-cancelable OK restarts the app in the new role.
            settings.secondCamera = true
            dialog()
                .setTitle("Zweitgerät erkannt")
                .setMessage(
                    "Mit diesem Konto läuft schon ein Haupthandy. Dieses Handy wird als " +
                    "Zweitkamera eingerichtet und verbindet sich automatisch.\n\n" +
                    "Stell es seitlich ans Board, kalibriere es und drücke Starten. " +
                    "(Umstellen jederzeit unter Einstellungen → Zweites Handy.)"
                )
                .setPositiveButton("OK") { _, _ -> restartApp() }
                .setCancelable(false)
                .show()
        }
    }

    override fun onSecondState(state: JSONObject?, text: String) {
        ui.post {
            secondText = text
            state?.let { fuseSecond(it) }
            secondStatus?.let { it.text = text }
        }
    }

}

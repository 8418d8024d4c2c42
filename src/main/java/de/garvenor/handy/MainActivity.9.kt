package de.garvenor.handy

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private lateinit var camera: CameraController
    private lateinit var worker: EngineWorker
    private lateinit var board: BoardView
    private lateinit var cloud: Cloud
    private lateinit var updater: Updater
    private lateinit var recorder: Recorder
    private lateinit var settings: Settings

    private lateinit var statusText: TextView
    private lateinit var infoText: TextView
    private lateinit var cloudText: TextView
    private lateinit var scoreText: TextView
    private lateinit var accountText: TextView
    private lateinit var diagnosticsText: TextView
    private lateinit var roundText: TextView
    private lateinit var totalText: TextView

    private lateinit var loginUser: EditText
    private lateinit var loginPass: EditText

    private val handler = Handler(Looper.getMainLooper())
    private var mode = Mode.STARTING
    private var tracker = RoundTracker()
    private val dartRows = ArrayList<Ui.DartRow>()
    private var pendingCalibration: JSONObject? = null
    private var reviewCheck: SetupCheck.Result? = null
    private lateinit var uploader: ReportUploader
    @Volatile private var lastResult = JSONObject()

    @Volatile private var running = false
    @Volatile private var drift: DoubleArray? = null

    private var dimOverlay: FrameLayout? = null
    private var dimmed = false

    private fun dialog(): AlertDialog.Builder {
        // The dim overlay is lifted so the dialog is visible.
        if (dimOverlay != null && dimmed) wakeScreen()
        return AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
    }

    private fun login() {
        val user = loginUser.text.toString().trim()
        val pass = loginPass.text.toString()
        if (user.isEmpty() || pass.isEmpty()) {
            accountText.text = "Benutzername und Passwort eingeben."
            return
        }
        // The credentials are kept so the transfer dialog can repeat the login with takeover. They
        // are cleared once the dialog is answered.
        lastLogin = user to pass
        loginPass.setText("")
        cloud.login(user, pass, false)
    }

    private var lastLogin: Pair<String, String>? = null

    private fun showTransferDialog() {
        // No dialog is shown unless a login attempt stored credentials.
        val (user, pass) = lastLogin ?: return
        dialog()
            .setTitle("Board bereits aktiv")
            .setMessage("Vision180 ist mit diesem Konto schon auf einem anderen Board-Gerät aktiv. Auf dieses Handy übernehmen?")
            .setPositiveButton("Übernehmen") { _, _ ->
                cloud.login(user, pass, true)
                lastLogin = null
            }
            .setNegativeButton("Abbrechen") { _, _ -> lastLogin = null }
            .show()
    }

    /**
     * Runs the block on the main thread and blocks the caller for up to 3 seconds. A call from the
     * main thread runs the block directly, because waiting on its own queue would deadlock.
     */
    private fun <T> onUi(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        handler.post {
            result = runCatching(block)
            latch.countDown()
        }
        // On timeout this throws, but the posted block still runs later and its result is
        // discarded.
        if (!latch.await(3, TimeUnit.SECONDS)) error("App antwortet nicht")
        // The result is never null here, because the latch is counted down only after it is
        // assigned. Exceptions from the block are rethrown on the calling thread.
        return result!!.getOrThrow()
    }

    override fun remoteState(): JSONObject = onUi {
        val size = worker.frameSize()
        JSONObject()
            .put("version", "0.1.21")
            .put("mode", mode.name)
            .put("status", statusText.text.toString())
            .put("alert", lastResult.optString("status") == "CALIBRATION_REJECTED" && mode == Mode.PLAYING)
            .put("info", infoText.text.toString())
            .put("score", scoreText.text.toString())
            .put("darts", JSONArray(tracker.darts.map { dart ->
                JSONObject().put("label", dart.label).put("points", dart.points)
                    .put("number", dart.number)
                    // Nicht-endliche Koordinaten werden als null gemeldet.
                    .put("x", if (dart.x.isFinite()) dart.x else JSONObject.NULL)
                    .put("y", if (dart.y.isFinite()) dart.y else JSONObject.NULL)
            }))
            .put("round", tracker.round)
            .put("total", tracker.total())
            .put("calibrated", settings.calibration != null)
            .put("setup", if (mode == Mode.REVIEW)
                reviewCheck?.toJson() ?: settings.setupCheck ?: JSONObject.NULL
            else settings.setupCheck ?: JSONObject.NULL)
            .put("steady", (if (!running) null else driftPx()?.let {
                // Stability is only computed while running and when a drift value exists.
                val status = SetupCheck.stability(it)
                JSONObject().put("value", status.value).put("level", status.level.name)
            }) ?: JSONObject.NULL)
            .put("homography",
                when (mode) {
                    // No homography is reported while calibrating. In review, the pending one is
                    // shown instead of the saved one.
                    Mode.CALIBRATING -> null
                    Mode.REVIEW -> pendingCalibration?.optJSONArray("board_to_image")
                    else -> settings.calibration?.boardToImage
                } ?: JSONObject.NULL)
            .put("drift", (if (!running) null else drift?.let(Orientation::toJson)) ?: JSONObject.NULL)
            .put("image", JSONArray().put(size[0]).put(size[1]))
            .put("zoom", camera.zoom)
            .put("zoomMax", camera.zoomRange.endInclusive.toDouble())
            .put("diagnostics", uploader.enabled)
            .put("diagnosticsText", diagnosticsText.text.toString())
            .put("recording", recorder.active)
            .put("update", updater.state.offer?.optString("version") ?: JSONObject.NULL)
            .put("cloud", cloudText.text.toString())
            .put("hint", board.hint)
            .put("exposure", camera.exposureInfo())
    }

    override fun remoteAction(name: String, params: JSONObject): JSONObject = onUi {
        // Every remote action is refused before login.
        if (!loggedIn()) {
            return@onUi JSONObject().put("ok", false)
                .put("message", "Bitte zuerst in der App am Handy anmelden")
        }
        val result = JSONObject().put("ok", true)
        when (name) {
            "start" -> if (mode == Mode.READY) armNow() else
                return@onUi JSONObject().put("ok", false)
                    .put("message", "Start nur im Zustand „kalibriert“ möglich")
            "stop" -> stopPlaying()
            "calibrate" -> startCalibration()
            "update" -> startUpdate()
            "record" -> toggleRecording()
            "diagnostics" -> setDiagnostics(params.optBoolean("on"), "Fernbedienung")
            "zoom" -> {
                // optDouble yields NaN for a missing or invalid value, and the finiteness check
                // then ignores the request.
                val value = params.optDouble("value")
                if (value.isFinite()) changeZoom(value.toFloat())
            }
            "tap" -> onBoardTap(params.optDouble("x"), params.optDouble("y"))
            "accept" -> if (mode == Mode.REVIEW) acceptCalibration()
            else -> return@onUi JSONObject().put("ok", false).put("message", "Unbekannte Aktion")
        }
        // Any text the action left in infoText is passed back as the reply message.
        val message = infoText.text.toString()
        if (message.isNotEmpty()) result.put("message", message)
        result
    }

    override fun remoteFrame(width: Int): ByteArray? {
        // Kamerabilder gibt es nur nach der Anmeldung.
        return if (!loggedIn()) null else cameraJpeg(width, 78)
    }

    /** Rendert das aktuelle Kamerabild, auf höchstens [width] Pixel Breite verkleinert, als JPEG. */
    private fun cameraJpeg(width: Int, quality: Int): ByteArray? {
        val size = worker.frameSize()
        // A width of 0 or less means no frame is available yet.
        if (size[0] <= 0) return null
        // Frames are only scaled down, never up.
        val w = minOf(width, size[0])
        // The height keeps the frame's aspect ratio. For example, a 1280×720 frame at width 640
        // gives 640×360. maxOf(1, …) keeps a very flat frame from producing a zero height, which
        // createBitmap rejects.
        val bitmap = Bitmap.createBitmap(w, maxOf(1, size[1] * w / size[0]), Bitmap.Config.ARGB_8888)
        var jpeg: ByteArray? = null
        try {
            if (worker.render(bitmap)) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                jpeg = out.toByteArray()
            }
        } finally {
            // The bitmap is recycled even if rendering or compression throws.
            bitmap.recycle()
        }
        return jpeg
    }

    private fun updateScore() {
        val darts = tracker.darts
        scoreText.text = buildString {
            appendLine("Runde ${tracker.round}")
            for (n in 1..3) {
                val dart = darts.getOrNull(n - 1)
                appendLine("  $n: ${dart?.let { "${it.label} (${it.points})" } ?: "–"}")
            }
            // Darts beyond the third are listed with their own throw number.
            for (dart in darts.drop(3)) appendLine("  ${dart.number}: ${dart.label} (${dart.points})")
            append("Summe ${tracker.total()}")
        }
        roundText.text = "RUNDE ${tracker.round}"
        // Die drei Zeilen zeigen die letzten drei Pfeile.
        for (i in 0 until 3) {
            val row = dartRows[i]
            // The rows show the last three darts. With 5 darts they show indices 2, 3 and 4. With
            // fewer than 3, the trailing rows stay empty.
            val dart = darts.getOrNull(max(0, darts.size - 3) + i)
            row.set(dart?.label,
                dart?.let { "${it.points} Punkte" + if (i == 2 && darts.size > 3) " · Wurf ${it.number}" else "" } ?: "")
        }
        totalText.text = tracker.total().toString()

        // Treffer mit Bildkoordinaten auf dem Board markieren; der letzte Pfeil wird hervorgehoben.
        val homography = board.homography
        // Without a homography no marks are drawn. Darts with non-finite x are skipped, so the
        // last dart is highlighted only if it has coordinates.
        board.setMarks(homography?.let {
            darts.mapIndexed { i, dart ->
                if (dart.x.isFinite()) {
                    val at = BoardView.project(it, dart.x, dart.y)
                    BoardView.Mark(at[0], at[1], dart.label, i == darts.lastIndex)
                } else null
            }.filterNotNull()
        } ?: emptyList())
    }

}

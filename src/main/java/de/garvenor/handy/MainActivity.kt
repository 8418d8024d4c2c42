package de.garvenor.handy

import android.app.Activity
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private enum class Screen(val title: String) {
        HOME(""), PLAY("Spielen"), CALIBRATE("Kalibrieren"), SETTINGS("Einstellungen"), ACCOUNT("Konto")
    }

    private lateinit var settings: Settings
    private lateinit var cloud: Cloud
    private lateinit var updater: Updater
    private lateinit var worker: EngineWorker
    private lateinit var uploader: ReportUploader
    private lateinit var remote: WebRemote
    private lateinit var outbox: Outbox
    private lateinit var recorder: Recorder
    private lateinit var camera: CameraController
    private var cameraStarted = false
    private lateinit var second: SecondCamera

    private val ui = Handler(Looper.getMainLooper())

    private var zoomRecalibration = false
    private var zoomResume = false

    private val dimRunnable = Runnable { dimScreen() }

    private var mode = Mode.STARTING
    private var tracker = RoundTracker()
    private lateinit var roundText: TextView
    private var secondText = ""
    @Volatile private var running = false
    @Volatile private var ownDarts = JSONArray()
    @Volatile private var lastResult = JSONObject()
    private var cloudStatus = Cloud.Status()

    private var lastLogin: Pair<String, String>? = null

    private var lastCaptureAt = 0L
    private var lastCaptureKey = ""
    private var pendingCommand: Pair<String, String>? = null
    private var pendingCalibration: JSONObject? = null

    private lateinit var board: BoardView
    private lateinit var barDot: View
    private lateinit var barTitle: TextView
    private lateinit var barAccount: TextView
    private lateinit var playView: FrameLayout
    private var preview: Bitmap? = null

    private lateinit var content: FrameLayout
    private val screens = HashMap<Screen, View>()
    private var screen = Screen.HOME
    private lateinit var homeRow: LinearLayout
    private lateinit var playSide: LinearLayout
    private lateinit var setupCard: LinearLayout
    private lateinit var calibrateSide: LinearLayout
    private lateinit var calibrateView: FrameLayout
    private lateinit var settingsRow: LinearLayout
    private lateinit var playRow: LinearLayout
    private lateinit var calibrateRow: LinearLayout
    private lateinit var accountCard: LinearLayout
    private val dartRows = ArrayList<Ui.DartRow>()
    private lateinit var statusText: TextView

    private lateinit var calibrateButton: View
    private lateinit var playButton: View
    private lateinit var startButton: View
    private lateinit var recordButton: View
    private lateinit var acceptButton: View
    private lateinit var remoteText: TextView
    private lateinit var cloudText: TextView
    private lateinit var scoreText: TextView
    private lateinit var totalText: TextView
    private lateinit var infoText: TextView
    private lateinit var updateText: TextView
    private lateinit var updateButton: View
    private lateinit var secondStatus: TextView

    @Volatile private var hot = false

    private var announcedUpdate = ""
    private lateinit var loginForm: LinearLayout
    private lateinit var logoutForm: LinearLayout
    private lateinit var loginUser: EditText
    private lateinit var loginPass: EditText
    private lateinit var accountText: TextView
    private lateinit var accountButton: View
    private lateinit var diagnosticsText: TextView
    private lateinit var diagnosticsButton: Switch

    private lateinit var tileCalibration: Ui.Tile
    private lateinit var tileCloud: Ui.Tile
    private lateinit var tileDiagnostics: Ui.Tile
    private lateinit var tileRemote: Ui.Tile
    private lateinit var tileSecond: Ui.Tile
    private lateinit var backButton: View
    private var consentAsked = false

    private var roundStartedAt = 0L
    private var roundContext: CloudProtocol.Context? = null

    private var reviewCheck: SetupCheck.Result? = null

    private val ownSeenAt = HashMap<String, Long>()

    private val gravity = FloatArray(3)
    private var gravityAt = 0L
    private var healthAt = 0L

    private lateinit var zoomRow: LinearLayout
    private lateinit var zoomText: TextView
    private val zoomSettled = Runnable { finishZoom() }

    private var calmSince = 0L

    private var dimmed = false
    private lateinit var dimOverlay: FrameLayout
    private lateinit var dimText: TextView
    private var ticks = 0
    @Volatile private var ownRound = 0

    private var autoCalibrating = false
    private var autoFailures = 0
    private var lastAutoAttempt = 0L

    private var startAfterCalibration = false

    private val adoptedSecond = HashSet<String>()

    @Volatile private var armCount = 0

    private var rejectedSince = 0L

    @Volatile private var drift: DoubleArray? = null

    @Volatile private var lastFrameAt = 0L
    @Volatile private var lastLatencyMs = 0.0

    private var gate = false

    private lateinit var steadyText: TextView

    private val mediaLock = Any()

    private var mediaBoard: Bitmap? = null

    // Vorschau, Verbindungsanzeige und Diagnose etwa alle 66 ms nachführen
    private val previewLoop = object : Runnable {
        override fun run() {
            var dirty = false
            val size = worker.frameSize()
            // Rendering is skipped before the first frame (width 0), while the screen is dimmed
            // and while the board is not attached to a layout.
            if (size[0] > 0 && !dimmed && board.parent != null) {
                if (preview == null || board.imageWidth != size[0] || board.imageHeight != size[1]) {
                    board.imageWidth = size[0]; board.imageHeight = size[1]
                    // The preview bitmap is three quarters of the frame in each axis, e.g. a
                    // 1280x720 frame gives 960x540, while the board keeps the full frame size. A
                    // new bitmap is made only on first use or when the frame size changes.
                    preview = Bitmap.createBitmap(size[0] * 3 / 4, size[1] * 3 / 4, Bitmap.Config.ARGB_8888)
                    board.bitmap = preview
                }
                // The drift overlay is shown only while running. The check is by reference, so the
                // view is only updated when a different array is published.
                val want = if (running) drift else null
                if (board.drift !== want) { board.drift = want }
                // The board is redrawn only when the render call reports new pixels.
                if (worker.render(preview!!)) dirty = true
            }
            if (dirty) board.invalidate()
            // Text auf dem Dimm-Tuch gelegentlich zufällig versetzen
            if (dimmed && ticks % 900 == 0) {
                val r = Random()
                dimText.translationX = (r.nextFloat() - 0.5f) * dimOverlay.width * 0.6f
                dimText.translationY = (r.nextFloat() - 0.5f) * dimOverlay.height * 0.6f
            }
            // Every 45 passes, about 3 seconds. A null remote URL is shown as no Wi-Fi.
            if (ticks % 45 == 0) {
                remoteText.text = remote.url()?.let { "$it\nPIN ${settings.remotePin}" }
                    ?: "Kein WLAN verbunden"
                refreshTiles()
            }
            // Every 15 passes, about once a second. The isInitialized check avoids the exception a
            // lateinit field throws when read before it is set.
            if (ticks % 15 == 0 && this@MainActivity::steadyText.isInitialized) {
                val setup = SetupCheck.fromJson(settings.setupCheck)
                // Stability is only rated while running and when drift pixels are available.
                val stable = if (running) driftPx()?.let(SetupCheck::stability) else null
                steadyText.text = listOfNotNull(
                    setup?.let { "Aufbau: ${it.title}" }, stable?.value,
                )
                    .joinToString(" \u00b7 ")
                steadyText.setTextColor(stable?.let { Ui.levelColor(it.level) } ?: Ui.MUTED)
            }
            // The counter is raised before the diagnostics check, so diagnostics refresh one pass
            // after the setup line and not on the very first pass.
            ticks++
            if (ticks % 15 == 0) diagnosticsText.text = when {
                    // With uploads disabled the diagnostics line is left empty.
                    !uploader.enabled -> ""
                    !cloudStatus.authenticated -> "Diagnose: wartet auf Anmeldung (${uploader.pending} Dateien)"
                    else -> "Diagnose: ${uploader.uploaded} hochgeladen, ${uploader.pending} wartend" +
                        (uploader.lastError.let { if (it.isEmpty()) "" else "\n$it" })
                }
            // The loop reposts itself to the main looper and keeps running until it is removed
            // from the handler.
            ui.postDelayed(this, 66)
        }
    }

}

/*
 * Runs a phone as a camera-based dart scorer: it builds every screen in code, opens the camera
 * once the user is logged in and has granted access, and walks the board through the modes
 * STARTING, SETUP, CALIBRATING, REVIEW, READY and PLAYING. Camera frames go to the EngineWorker,
 * whose callbacks (onStep, onCalibration, onAutoCalibration, onArmed) arrive off the main thread
 * and are re-posted through the `ui` handler before any view or mode is touched. Engine results
 * feed a RoundTracker, whose throw and takeout actions are queued to the Cloud, while a 66 ms
 * preview loop draws frames into the one shared BoardView and refreshes tiles and texts. Browser
 * calls from WebRemote hop onto the main thread through onUi, and dart reports from a paired
 * second phone are merged in fuseSecond. Most flows share settings.calibration, mode, running,
 * lastResult and drift, so calibration must be saved before arming and arming must finish before
 * results count.
 */
package de.garvenor.handy

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Main screen: camera view with the drawn board, the setup flow (calibrate →
 * review → arm) and the live throw tracking.
 */
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    /**
     * Board life cycle. STARTING lasts until startCamera locks the camera; SETUP means there is no
     * saved calibration; CALIBRATING waits for the automatic board search or a tap on the 20;
     * REVIEW holds an engine-accepted manual calibration until the user accepts it; READY is
     * calibrated and idle; PLAYING starts in onArmed. Only setMode assigns `mode`, and it also
     * resets the status text, the buttons, the dimming and the tiles.
     */
    private enum class Mode {
        STARTING,
        SETUP,
        CALIBRATING,
        REVIEW,
        READY,
        PLAYING,
    }

    // Navigation: the start screen offers the big functions, every function has its own full
    // screen.
    /** App screens; HOME has an empty title. */
    private enum class Screen(val title: String) {
        /**
         * showScreen writes the title into the top bar; the enum constant's lowercase name also
         * labels the screenshot sent with diagnostics.
         */
        HOME(""), PLAY("Spielen"), CALIBRATE("Kalibrieren"),
        SETTINGS("Einstellungen"), ACCOUNT("Konto")
    }

    /**
     * Created first in onCreate, because buildUi already reads zoom, detection, second-camera and
     * dimming values from it.
     */
    private lateinit var settings: Settings

    /**
     * Created after buildUi. Its listener callbacks (onCloudStatus, onPeers, onRemoteCommand,
     * onServerSetting, onSecondDetected) post their work onto the main thread.
     */
    private lateinit var cloud: Cloud

    /**
     * Reports download and install progress through a lambda that onCreate posts to onUpdateState
     * on the main thread.
     */
    private lateinit var updater: Updater

    /**
     * Owns its own handler thread (worker.handler); camera frames and rotation updates run there,
     * and it answers through the EngineWorker.Listener methods of this class.
     */
    private lateinit var worker: EngineWorker

    /**
     * Diagnostics uploader. It is consulted only while `enabled`, and its report keys follow the
     * pattern "a{armCount}-r{round}", so every arm starts a new key series.
     */
    private lateinit var uploader: ReportUploader

    // Remote control: browser UI served from remote.html.
    private lateinit var remote: WebRemote

    /**
     * Passed only to Cloud when it is built.
     */
    private lateinit var outbox: Outbox

    /**
     * Records engine steps while `active`; toggleRecording starts and stops it together with the
     * extra camera surface.
     */
    private lateinit var recorder: Recorder

    /**
     * Delivers frames to worker::onFrame on the worker handler; it is locked and unlocked around
     * calibration so that exposure can settle first.
     */
    private lateinit var camera: CameraController

    /**
     * Makes sure the camera is opened only once, whether startCameraWhenAllowed or the permission
     * callback gets there first; it also enables the record button.
     */
    private var cameraStarted = false

    /**
     * Client for a paired second phone; onCreate configures and starts it only when this phone is
     * not itself the second camera.
     */
    private lateinit var second: SecondCamera

    /**
     * Main-thread handler. Every listener callback and delayed action goes through it, and
     * onDestroy clears all of its pending messages at once.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Set in finishZoom's lock callback just before calibratePrior. onAutoCalibration then takes
     * the zoom branch and clears the flag, so an ordinary auto-recalibration is never confused
     * with a zoom one.
     */
    private var zoomRecalibration = false

    /**
     * Set by changeZoom when it interrupts a game and by armNow when the zoom no longer matches
     * the calibration; onAutoCalibration reads and clears it.
     */
    private var zoomResume = false   // re-arm after the zoom re-calibration

    /**
     * Posted by scheduleDim with a 20 s delay and cancelled on every touch.
     */
    private val dimRunnable = Runnable { dimScreen() }

    /**
     * Stays STARTING until startCamera's delayed block or finishZoom moves it on.
     */
    private var mode = Mode.STARTING

    /**
     * Replaced by a fresh instance in onArmed, so round numbers and darts restart with every arm.
     */
    private var tracker = RoundTracker()

    /**
     * "RUNDE n" caption above the three dart rows, written by updateScore.
     */
    private lateinit var roundText: TextView

    /**
     * Last status line from SecondCamera. It is shown in the second-phone tile and reused when the
     * settings card is rebuilt.
     */
    private var secondText = ""

    /**
     * True from a successful onArmed until stopPlaying, an arm error or an auto-recalibration with
     * darts still counted. It is volatile because boardState and the preview loop read it next to
     * values written on the worker thread.
     */
    @Volatile private var running = false

    /**
     * trackOwnDarts builds a new array and assigns it in one step, so secondState never sees a
     * half-filled list.
     */
    @Volatile private var ownDarts = JSONArray()   // darts of the own game (host side)

    /**
     * Latest engine result, written on the worker thread in onStep. fuseSecond, boardState and
     * remoteState read it; onArmed also stores the arm reply here.
     */
    @Volatile private var lastResult = JSONObject()

    /**
     * Latest Cloud status. onCloudStatus compares each new status with this one before replacing
     * it, to detect login, takeover and transfer edges.
     */
    private var cloudStatus = Cloud.Status()

    /**
     * Credentials of the last login attempt, kept only so that showTransferDialog can repeat the
     * login with takeover; both dialog buttons drop them.
     */
    private var lastLogin: Pair<String, String>? = null

    /**
     * With lastCaptureKey, throttles the keyframes taken in shouldCapture.
     */
    private var lastCaptureAt = 0L

    /**
     * Status, reason and snapshot epoch of the last captured keyframe.
     */
    private var lastCaptureKey = ""

    /** Cloud command waiting for its result to be reported. */
    private var pendingCommand: Pair<String, String>? = null

    /** The last accepted manual calibration. */
    private var pendingCalibration: JSONObject? = null

    // UI
    private lateinit var board: BoardView

    /**
     * Small round status dot in the top bar; refreshTiles recolours its GradientDrawable by
     * connection state.
     */
    private lateinit var barDot: View

    private lateinit var barTitle: TextView

    private lateinit var barAccount: TextView

    /**
     * Hosts the shared BoardView while the play screen is shown.
     */
    private lateinit var playView: FrameLayout

    /**
     * Bitmap at three quarters of the frame size, reused by the preview loop until the frame size
     * changes.
     */
    private var preview: Bitmap? = null

    /**
     * Frame between the top bar and the bottom; showScreen swaps exactly one screen into it.
     */
    private lateinit var content: FrameLayout

    /**
     * Built once in buildUi and looked up with getValue, so every Screen must have an entry.
     */
    private val screens = HashMap<Screen, View>()

    /**
     * The screen actually shown, which can be ACCOUNT even when another screen was asked for.
     */
    private var screen = Screen.HOME

    /** Set when the UI is built; onConfigurationChanged skips its work until then. */
    private lateinit var homeRow: LinearLayout

    /**
     * Side column of the play screen; showScreen puts statusText and infoText at its top.
     */
    private lateinit var playSide: LinearLayout

    /**
     * Shows the SetupCheck verdict; it starts hidden and Ui.showSetupCheck fills it.
     */
    private lateinit var setupCard: LinearLayout

    /**
     * Side column of the calibration screen; receives statusText and infoText on that screen.
     */
    private lateinit var calibrateSide: LinearLayout

    /**
     * Hosts the shared BoardView while the calibration screen is shown.
     */
    private lateinit var calibrateView: FrameLayout

    // Rows that switch between stacked (portrait) and side by side (landscape).
    private lateinit var settingsRow: LinearLayout

    /**
     * Board and play column; applyOrientation stacks or places them side by side.
     */
    private lateinit var playRow: LinearLayout

    /**
     * Board and calibration column, laid out like playRow.
     */
    private lateinit var calibrateRow: LinearLayout

    /**
     * Account card; in landscape applyOrientation fixes it to 460 dp wide.
     */
    private lateinit var accountCard: LinearLayout

    /**
     * Exactly three rows, filled by buildUi and indexed 0..2 in updateScore.
     */
    private val dartRows = ArrayList<Ui.DartRow>()

    /**
     * Main status line. It moves between the play and calibration screens and is overwritten by
     * setMode, onResult and most flows.
     */
    private lateinit var statusText: TextView

    /**
     * "Kalibrieren" button on the home screen.
     */
    private lateinit var calibrateButton: View

    /**
     * Primary "Spielen" button; it runs startFlow.
     */
    private lateinit var playButton: View

    /**
     * Enabled only in READY by updateButtons.
     */
    private lateinit var startButton: View

    /**
     * Enabled once the camera has started; its label follows recorder.active.
     */
    private lateinit var recordButton: View

    /**
     * Enabled only in REVIEW.
     */
    private lateinit var acceptButton: View

    /**
     * Address and PIN of the browser remote, refreshed about every 3 s by the preview loop.
     */
    private lateinit var remoteText: TextView

    /**
     * Account and delivery summary built in onCloudStatus.
     */
    private lateinit var cloudText: TextView

    /**
     * Full text score list, also returned in remoteState.
     */
    private lateinit var scoreText: TextView

    /**
     * Large round total.
     */
    private lateinit var totalText: TextView

    /**
     * Secondary message line, shared by many flows; remoteAction returns its text after every
     * action.
     */
    private lateinit var infoText: TextView

    /**
     * Update status, or the installed version when the updater reports no text.
     */
    private lateinit var updateText: TextView

    /**
     * Hidden unless the updater offers a version.
     */
    private lateinit var updateButton: View

    /**
     * Status label inside the second-phone card; secondSection creates a new one each time the
     * card is built.
     */
    private lateinit var secondStatus: TextView

    /**
     * True at thermal status SEVERE or above. It is volatile because updateRate reads it on the
     * worker thread, and it forces the reduced engine rate.
     */
    @Volatile private var hot = false

    /**
     * Version already announced in a dialog, so each offered version pops up only once.
     */
    private var announcedUpdate = ""

    /**
     * Shown while not authenticated; refreshAccount toggles it with logoutForm.
     */
    private lateinit var loginForm: LinearLayout

    /**
     * Shown while authenticated.
     */
    private lateinit var logoutForm: LinearLayout

    /**
     * Prefilled from the saved user name.
     */
    private lateinit var loginUser: EditText

    /**
     * Cleared right after each login attempt.
     */
    private lateinit var loginPass: EditText

    /**
     * Login hint or "logged in as" text.
     */
    private lateinit var accountText: TextView

    /**
     * Home button that opens the account screen.
     */
    private lateinit var accountButton: View

    /**
     * Upload counters, refreshed about once a second by the preview loop.
     */
    private lateinit var diagnosticsText: TextView

    /**
     * Diagnostics switch; setDiagnostics keeps it matched to uploader.enabled.
     */
    private lateinit var diagnosticsButton: Switch

    /**
     * Home tile for calibration state. refreshTiles uses its initialisation as the sign that the
     * views exist.
     */
    private lateinit var tileCalibration: Ui.Tile

    /**
     * Home tile for cloud state.
     */
    private lateinit var tileCloud: Ui.Tile

    /**
     * Home tile for diagnostics and updates.
     */
    private lateinit var tileDiagnostics: Ui.Tile

    /**
     * Home tile for the browser remote.
     */
    private lateinit var tileRemote: Ui.Tile

    /**
     * Home tile for the second phone.
     */
    private lateinit var tileSecond: Ui.Tile

    /**
     * Hidden on HOME and while the account gate is active.
     */
    private lateinit var backButton: View

    /**
     * Keeps the consent dialog to one showing per process run while no consent has been stored.
     */
    private var consentAsked = false

    /**
     * Wall-clock start of the current round. fuseSecond ignores second-phone darts first seen more
     * than 500 ms before it.
     */
    private var roundStartedAt = 0L

    /**
     * Cloud context captured at the first throw of a round, so every throw and the takeout of that
     * round go to the same game; cleared when the takeout finishes and on every arm.
     */
    private var roundContext: CloudProtocol.Context? = null

    /**
     * SetupCheck of the calibration under review; remoteState reports it while in REVIEW.
     */
    private var reviewCheck: SetupCheck.Result? = null

    /**
     * trackOwnDarts clears it whenever the round number changes, so keys never carry over between
     * rounds.
     */
    private val ownSeenAt = HashMap<String, Long>()     // stable key → first-seen ms

    /** Low-pass filtered gravity vector, used by checkOrientation. */
    private val gravity = FloatArray(3)

    /**
     * Time of the last sensor sample. 0 means there is no sample yet, which makes the first sample
     * be copied in unfiltered.
     */
    private var gravityAt = 0L

    /**
     * Time of the last "health" note; onStep sends one at most every 60 s.
     */
    private var healthAt = 0L

    /**
     * Zoom stepper on the play screen.
     */
    private lateinit var zoomRow: LinearLayout

    /**
     * "Zoom n.n×" label inside the stepper.
     */
    private lateinit var zoomText: TextView

    // A zoom change pauses play; 1.2 s after the last change zoomSettled runs.
    private val zoomSettled = Runnable { finishZoom() }

    /**
     * Start of the current settled stretch in updateRate; 0 while not settled.
     */
    private var calmSince = 0L

    /**
     * True while the black overlay covers the screen at minimum brightness.
     */
    private var dimmed = false

    /**
     * Black full-screen overlay placed above all screens in buildUi.
     */
    private lateinit var dimOverlay: FrameLayout

    /**
     * Wake hint on the overlay, moved now and then by the preview loop.
     */
    private lateinit var dimText: TextView

    /**
     * Preview-loop tick counter. At 66 ms per tick, 15 ticks are about 1 s, 45 about 3 s and 900
     * about 59 s.
     */
    private var ticks = 0

    /**
     * Round number of the own engine result; secondState sends it to the main phone.
     */
    @Volatile private var ownRound = 0

    /** Auto-Neuvermessung bei Kameraverstellung. */
    private var rejectedSince = 0L

    /**
     * True while an automatic calibratePrior started by maybeAutoCalibrate is waiting for its
     * answer.
     */
    private var autoCalibrating = false

    /**
     * Failed auto-recalibrations in a row. From 5 on the message asks for a manual calibration,
     * but attempts go on; a success within the shift limit resets it.
     */
    private var autoFailures = 0

    /**
     * Time of the last automatic attempt, used for the 3 s spacing.
     */
    private var lastAutoAttempt = 0L

    /**
     * Set by startFlow when calibration comes first; acceptCalibration then opens the play screen
     * and arms instead of returning home.
     */
    private var startAfterCalibration = false

    /**
     * "round:id" keys of second-phone darts already adopted or matched to an own dart; cleared on
     * arm and on EMPTY_RESET.
     */
    private val adoptedSecond = HashSet<String>()

    /**
     * Counts successful arms. onArmed closes the round under the old value and then increments it,
     * and report keys embed it.
     */
    @Volatile private var armCount = 0

    /**
     * Image-to-image registration matrix from the latest step, used to draw and measure camera
     * drift. It is cleared on arm and read only while running.
     */
    @Volatile private var drift: DoubleArray? = null

    /**
     * Time of the last engine step; boardState treats a step older than 500 ms as a stale camera.
     */
    @Volatile private var lastFrameAt = 0L

    /**
     * Latency of the last result, written on the worker thread.
     */
    @Volatile private var lastLatencyMs = 0.0

    /**
     * True while showScreen is forcing the account screen because nobody is logged in; back
     * navigation is blocked then.
     */
    private var gate = false

    /**
     * Setup and stability line on the play screen; the preview loop checks that it exists before
     * writing to it.
     */
    private lateinit var steadyText: TextView
    /**
     * Holder that fillSecond empties and refills with a freshly built second-phone card.
     */
    private lateinit var secondHolder: LinearLayout

    /**
     * Serialises boardJpeg callers, which share the single mediaBoard bitmap.
     */
    private val mediaLock = Any()

    /**
     * BOARD_SIZE square bitmap, created on first use and reused for every board JPEG.
     */
    private var mediaBoard: Bitmap? = null

    // Vorschau, Verbindungsanzeige und Diagnose etwa alle 66 ms nachführen
    private val previewLoop = object : Runnable {
        // Each tick redraws the preview when the engine has a new frame and then updates slower
        // texts on tick multiples, before rescheduling itself.
        override fun run() {
            // Invalidate the view only when render actually produced a new image.
            var dirty = false
            // Width and height of the engine frame; 0 before the first frame.
            val size = worker.frameSize()
            // Skip rendering while dimmed, or while the board view is detached because neither the
            // play nor the calibration screen is shown.
            if (size[0] > 0 && !dimmed && board.parent != null) {
                // Reallocate on the first frame or a size change, at 3/4 scale: a 1920×1080 frame
                // gives a 1440×810 preview.
                if (preview == null || board.imageWidth != size[0] || board.imageHeight != size[1]) {
                    board.imageWidth = size[0]; board.imageHeight = size[1]
                    preview = Bitmap.createBitmap(size[0] * 3 / 4, size[1] * 3 / 4, Bitmap.Config.ARGB_8888)
                    board.bitmap = preview
                }
                // Drift is drawn only while a game runs; the reference comparison avoids
                // reassigning the same array on every tick.
                val want = if (running) drift else null
                // Assign only when the array reference changes.
                if (board.drift !== want) { board.drift = want }
                // render returns true when it drew a new frame into the bitmap.
                if (worker.render(preview!!)) dirty = true
            }
            // One invalidate per tick at most.
            if (dirty) board.invalidate()
            // Text auf dem Dimm-Tuch gelegentlich zufällig versetzen
            if (dimmed && ticks % 900 == 0) {
                // A fresh Random for each move.
                val r = Random()
                // Horizontal offset from the centre.
                dimText.translationX = (r.nextFloat() - 0.5f) * dimOverlay.width * 0.6f
                // Vertical offset from the centre.
                dimText.translationY = (r.nextFloat() - 0.5f) * dimOverlay.height * 0.6f
            }
            // About every 3 s: remote address and PIN, then all tiles.
            if (ticks % 45 == 0) {
                // A null url means no Wi-Fi address, which shows the "no Wi-Fi" text.
                remoteText.text = remote.url()?.let { "$it\nPIN ${settings.remotePin}" }
                    ?: "Kein WLAN verbunden"
                // Keeps the home tiles in step with cloud, remote and second-phone changes that
                // have no callback of their own.
                refreshTiles()
            }
            // About once a second; the guard covers ticks that run before buildUi has made the
            // label.
            if (ticks % 15 == 0 && this@MainActivity::steadyText.isInitialized) {
                // Saved setup verdict; null when nothing is stored.
                val setup = SetupCheck.fromJson(settings.setupCheck)
                // Stability is measured from drift only while running; otherwise only the setup
                // part is shown.
                val stable = if (running) driftPx()?.let(SetupCheck::stability) else null
                // Joins whichever parts exist with a middle dot; an empty string when both are
                // missing.
                steadyText.text = listOfNotNull(
                    setup?.let { "Aufbau: ${it.title}" }, stable?.value,
                )
                    .joinToString(" \u00b7 ")
                // Colours by stability level, or muted when there is no stability value.
                steadyText.setTextColor(stable?.let { Ui.levelColor(it.level) } ?: Ui.MUTED)
            }
            // Counted before the diagnostics check below, so that check runs one tick out of phase
            // with the other 15-tick work.
            ticks++
            if (ticks % 15 == 0) diagnosticsText.text = when {
                    // Diagnostics off: blank line.
                    !uploader.enabled -> ""
                    // Uploads wait until a login provides a token.
                    !cloudStatus.authenticated -> "Diagnose: wartet auf Anmeldung (${uploader.pending} Dateien)"
                    else -> "Diagnose: ${uploader.uploaded} hochgeladen, ${uploader.pending} wartend" +
                        (uploader.lastError.let { if (it.isEmpty()) "" else "\n$it" })
                }
            // Reschedules itself; only onDestroy's removeCallbacksAndMessages stops the loop.
            ui.postDelayed(this, 66)
        }
    }

    /**
     * Order matters: settings, outbox and recorder exist before buildUi, because buildUi ends in
     * setMode, which reads recorder.active and settings. The worker, camera, cloud and uploader
     * come after, which is why refreshTiles and showScreen check that they are initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Standard Activity creation comes first.
        super.onCreate(savedInstanceState)
        // Keeps the display on while the camera tracks the board.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Persistent settings, read by almost every step below.
        settings = Settings(this)
        // Passed to Cloud below.
        outbox = Outbox(this)
        // Must exist before buildUi because updateButtons reads recorder.active.
        recorder = Recorder(this)
        // Builds all screens and ends in HOME with mode STARTING.
        buildUi()

        // This activity receives the worker's step, calibration and arm callbacks.
        worker = EngineWorker(this)
        // Frames go to the worker's onFrame on its handler; camera messages are posted into
        // infoText.
        camera = CameraController(this, worker.handler, worker::onFrame,
            { msg -> ui.post {
                // Camera messages land in the shared info line.
                infoText.text = msg
            } })

        // The last argument is true unless this phone is set up as the second camera.
        cloud = Cloud(settings, outbox, BuildConfig.VERSION_NAME, this,
            !settings.secondCamera)
        // Reads the current cloud token on demand, so uploads can start after a later login.
        uploader = ReportUploader(filesDir,
            settings.hardwareId, { cloud.currentToken() })
        // Restores the saved diagnostics choice.
        uploader.enabled = settings.diagnosticsUpload
        // Keeps the engine's diagnostic output in step with the uploader.
        worker.setDiagnostics(uploader.enabled)
        // Update state changes are posted to onUpdateState on the main thread.
        updater = Updater(this, BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE, { cloud.currentToken() },
            { s -> ui.post { onUpdateState(s) } })
        // Its first status callback retries startCameraWhenAllowed once a login is known.
        cloud.start()

        // Built in both roles, since the settings card and tiles read it.
        second = SecondCamera(this)
        // Only a main phone connects out to a second phone.
        if (!settings.secondCamera) {
            // Saved address and PIN of the second phone.
            second.configure(settings.secondAddress, settings.secondPin)
            // Starts polling the second phone.
            second.start()
        }

        // The remote's page is read whole from the app assets.
        val html = assets.open("remote.html").bufferedReader().use { it.readText() }
        // Serves the page under the saved PIN; the map links request paths to (MIME type, bytes)
        // for the fonts and the logo.
        remote = WebRemote(html, settings.remotePin, this, mapOf(
            "/fonts/Orbitron.ttf" to ("font/ttf" to loadAsset("fonts/Orbitron.ttf")),
            "/fonts/SpaceGrotesk.ttf" to ("font/ttf" to loadAsset("fonts/SpaceGrotesk.ttf")),
            "/logo.png" to ("image/png" to loadAsset("logo.png")),
        ))
        // After this, url() gives the address shown on the settings screen and in tiles.
        remote.start()

        // Prefers the gravity sensor and falls back to the accelerometer; with neither, no
        // listener is registered and imageUpDeg always returns null.
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))?.let {
            // Normal rate is enough for the low-pass filter in onSensorChanged.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // Does nothing while logged out; onCloudStatus calls it again after a login.
        startCameraWhenAllowed()
        // No-op below API 29.
        watchHeat()
        // First tick runs on the next main-loop pass.
        ui.post(previewLoop)
    }

    /**
     * Reads a whole asset file into memory and closes the stream.
     */
    private fun loadAsset(name: String) =
        assets.open(name).use { it.readBytes() }

    /**
     * Only one permission request exists, so the request code is not checked.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // An empty grant array, as when the request is interrupted, counts as refusal.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            // The camera stays closed; cameraStarted stays false.
            statusText.text = "Ohne Kamerazugriff ist keine Erkennung möglich."
            return
        }
        // Set before starting so startCameraWhenAllowed cannot open the camera a second time.
        cameraStarted = true
        // Opens, restores zoom and locks after 2.5 s.
        startCamera()
    }

    /**
     * Pending main-thread work goes first, so the preview loop and delayed camera locks cannot
     * touch components closed below; the recorder stops before the camera closes and the worker
     * closes last.
     */
    override fun onDestroy() {
        // Cancels the preview loop, the dim timer, the zoom debounce and all posted callbacks.
        ui.removeCallbacksAndMessages(null)
        // Finishes an open recording before its camera surface goes away.
        if (recorder.active) recorder.stop()
        // Stops frame delivery to the worker.
        camera.close()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .unregisterListener(this)
        // Stops the browser remote server.
        remote.stop()
        // Stops polling the second phone.
        second.stop()
        // Closes the cloud connection.
        cloud.close()
        // Closes the diagnostics uploader.
        uploader.close()
        // Closes the updater.
        updater.close()
        // Closed last, after every frame source has stopped.
        worker.close()
        // Standard Activity teardown comes last.
        super.onDestroy()
    }

    /**
     * Low-pass filter with factor 0.2; the first sample (gravityAt still 0) is copied with factor
     * 1. Example: stored x 0.0, new sample 9.8 gives 1.96 after one later update.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // Weight of the new sample.
        val k = if (gravityAt == 0L) 1f else 0.2f
        // Each axis moves 20 % of the way toward the new reading.
        for (i in 0..2) gravity[i] += k * (event.values[i] - gravity[i])
        // Marks the filtered vector as fresh for imageUpDeg.
        gravityAt = SystemClock.elapsedRealtime()
    }

    /** Image-up angle from the motion sensors, if current. */
    private fun imageUpDeg(): Double? {
        // Returns null when no sample has arrived or the last one is older than 5 s.
        if (gravityAt == 0L || SystemClock.elapsedRealtime() - gravityAt > 5000) return null
        // Uses only the x and y of the filtered gravity vector together with the current display
        // rotation.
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
        // Without a current sensor angle the calibration is returned as it is.
        val upDeg = imageUpDeg() ?: return cal
        // Parses the saved board-to-image matrix.
        val src = BoardView.homography(cal.boardToImage)
        // Compares the calibration with the sensor's up direction.
        val check = Orientation.check(src, upDeg)
        // Unchanged unless a whole-sector offset is found with confidence.
        if (check.bestOffset == 0 || !check.confident) return cal
        // Only the matrix changes; width, height and creation time stay.
        val fixed = cal.copy(
            boardToImage = Orientation.toJson(Orientation.rotate(src, check.bestOffset)))
        // Persisted at once, so the next arm and the tiles use the rotated calibration.
        settings.calibration = fixed
        // Tells the user which number had been counted as 20.
        infoText.text =
            "Kalibrierung korrigiert: bisher wurde die ${check.savedTwentyIs} als 20 gezählt " +
                "(Lagesensor: die 20 hängt oben)."
        // Records the old and new matrices and the angles used.
        uploader.note("orientation_fix", JSONObject()
            .put("offset", check.bestOffset)
            .put("saved_twenty_was", check.savedTwentyIs)
            .put("up_deg", upDeg)
            .put("error_deg", check.errorDeg)
            .put("half_width_deg", check.halfWidthDeg)
            .put("old", cal.boardToImage)
            .put("new", fixed.boardToImage))
        // armNow continues with this corrected copy.
        return fixed
    }

    /**
     * Clamps to the camera's zoom range and ignores changes under 0.01. Each call restarts a 1.2 s
     * timer, so a pinch or a series of button presses ends in a single finishZoom.
     */
    private fun changeZoom(value: Float) {
        // Clamped into the camera's range.
        val z = value.coerceIn(camera.zoomRange)
        // Changes below 0.01 are ignored.
        if (abs(z - camera.zoom) < 0.01f) return
        // A running game is stopped; zoomResume lets the recalibration re-arm afterwards.
        if (mode == Mode.PLAYING) { zoomResume = true; stopPlaying() }
        // Applied to the camera right away.
        camera.setZoom(z)
        // Saved so that startCamera restores it next time.
        settings.zoom = z
        // Stepper label.
        zoomText.text = "Zoom %.1f×".format(z)
        // Status while the timer runs.
        statusText.text = "Zoom %.1f× …".format(z)
        // Drops the pending run so only the last change counts.
        ui.removeCallbacks(zoomSettled)
        // finishZoom runs 1.2 s after the last change.
        ui.postDelayed(zoomSettled, 1_200)
    }

    /**
     * During STARTING, CALIBRATING and REVIEW it only re-locks the camera. In REVIEW it also
     * returns to CALIBRATING, since the calibration under review was measured at the old zoom.
     * Otherwise it re-measures from the saved calibration.
     */
    private fun finishZoom() {
        if (mode == Mode.STARTING || mode == Mode.CALIBRATING ||
            mode == Mode.REVIEW) {
            // Calibration is running or about to run: only re-lock the camera.
            camera.unlock()
            // Lock first, then update the text on the main thread once the camera confirms.
            camera.lock { ui.post {
                // The mode may have changed while locking.
                if (mode == Mode.CALIBRATING) {
                    // Repeats the tap prompt.
                    statusText.text = "Board leer lassen und auf das rote Feld der 20 tippen."
                }
            } }
            // The pending calibration no longer fits the new zoom.
            if (mode == Mode.REVIEW) { setMode(Mode.CALIBRATING) }
            // No re-measuring here.
            return
        }
        // Without a saved calibration there is nothing to re-measure from.
        val cal = settings.calibration ?: run { setMode(Mode.SETUP); return }
        // Unlocks so exposure can adapt to the new zoom.
        camera.unlock()
        // Status while re-measuring.
        statusText.text = "Zoom geändert – vermesse Board neu …"
        // The flag is set on the main thread immediately before the request, so onAutoCalibration
        // sees it when the answer arrives.
        camera.lock { ui.post { zoomRecalibration = true
            // Starts from the old matrix as the initial guess.
            worker.calibratePrior(cal.boardToImage) } }
    }

    /** Erkennungs-Drossel nachziehen. */
    private fun updateRate(step: JSONObject) {
        // Local value holding the engine's gate phase; it hides the field of the same name inside
        // this method.
        val gate = step.optJSONObject("gate")?.optString("phase").orEmpty()
        // May be null on steps without a result.
        val result = step.optJSONObject("result")
        val settled = running && gate == "STABLE" &&
            (result == null || (result.optString("status") in setOf("READY", "ROUND_FULL") &&
                result.optBoolean("unchanged", true)))
        // Monotonic clock for the 3 s window.
        val now = SystemClock.elapsedRealtime()
        // Starts the calm window on the first settled step; any unsettled step clears it.
        if (!settled) calmSince = 0L else if (calmSince == 0L) calmSince = now
        // Calibration always runs at full rate.
        val calibrating = mode == Mode.CALIBRATING || mode == Mode.REVIEW
        // Nie beim Kalibrieren drosseln; sonst bei Wärme, im Leerlauf oder nach ruhigen Sekunden.
        val throttle = !calibrating && (hot || !running || (calmSince != 0L && now - calmSince >= 3000L))
        // Applied on every step, so the rate follows the conditions without delay.
        worker.setReducedRate(throttle)
    }

    /** Wärme beobachten: wird das Handy heiß, spart die App Rechenleistung – mit Hinweis. */
    private fun watchHeat() {
        // The thermal status listener needs API level 29.
        if (Build.VERSION.SDK_INT < 29) return
        // Source of thermal status callbacks.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Runs on the main executor, so it writes the views directly.
        pm.addThermalStatusListener(mainExecutor) { status ->
            val wasHot = hot
            // `hot` also throttles the engine through updateRate.
            hot = status >= PowerManager.THERMAL_STATUS_SEVERE
            // MODERATE and above show a heat hint; the text depends on `hot`.
            if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
                // Very warm or warming text, by `hot`.
                infoText.text = if (hot) "Handy ist sehr warm – die App spart jetzt Rechenleistung. " +
                    "Hülle abnehmen, nicht in die Sonne, kein Schnell-Ladegerät."
                else "Handy wird warm – Hülle abnehmen und nicht in die Sonne stellen hilft."
            } else if (wasHot) {
                // Only when leaving the hot state.
                infoText.text = "Temperatur wieder normal."
            }
            // Each status change is recorded with the battery state when diagnostics are on.
            if (::uploader.isInitialized && uploader.enabled) uploader.note(
                "thermal", JSONObject().put("status", status).put("battery", battery()))
        }
    }

    /**
     * Estimates how much of the frame height the board takes: 36 points every 10° on a 170 mm
     * board-space circle are projected, and their vertical span is divided by the frame height.
     * Example: a 540 px span in a 1080 px frame gives 50 %, which suggests zooming in if the
     * camera is not at maximum zoom.
     */
    private fun boardFill(b2i: JSONArray): String {
        // Board-to-image matrix.
        val h = BoardView.homography(b2i)
        val ys = (0 until 36).map { i ->
            val a = Math.PI * i / 18
            // Radius of the sampled circle in board units.
            val r = 170.0
            // Keeps only the image y of each projected point.
            BoardView.project(h, r * cos(a), r * sin(a))[1]
        }
        // Frame height; 0 before frames arrive.
        val fh = worker.frameSize()[1]
        // Empty text when the frame height is not known yet.
        if (fh <= 0) return ""
        // Truncated to whole percent.
        val pct = ((ys.max() - ys.min()) / fh * 100).toInt()
        // Zoom-in advice under 55 % (only while zoom has room), zoom-out advice over 95 %,
        // otherwise a full stop.
        val hint = when {
            // Below 55 % with zoom room left: zoom-in advice.
            pct < 55 && camera.zoom < camera.zoomRange.endInclusive ->
                " – näher heranzoomen (Zwei-Finger-Geste oder +) verbessert die Erkennung."
            // Above 95 %: zoom-out advice.
            pct > 95 -> " – etwas herauszoomen, damit auch Pfeile im Außenbereich sichtbar sind."
            else -> "."
        }
        // Sentence with the percentage and the advice.
        return "Board füllt $pct % der Bildhöhe$hint"
    }

    // --- Bildschirm dimmen ---
    private fun scheduleDim() {
        // Every touch and mode change restarts the 20 s countdown.
        ui.removeCallbacks(dimRunnable)
        // Counts down only in a running game with dimming enabled.
        if (mode == Mode.PLAYING && settings.darkWhilePlaying) ui.postDelayed(dimRunnable, 20_000)
    }

    /**
     * Checked again when it fires, since the game may have stopped meanwhile.
     */
    private fun dimScreen() {
        // Returns if the game stopped, the option is off or the screen is already dark.
        if (mode != Mode.PLAYING || !settings.darkWhilePlaying || dimmed) return
        // Also pauses preview rendering in the preview loop.
        dimmed = true
        // Shows the black overlay.
        dimOverlay.visibility = View.VISIBLE
        // Lowers the window brightness to 0.01.
        window.attributes = window.attributes.apply { screenBrightness = 0.01f }
    }

    /**
     * Restores the screen if dimmed and then restarts the countdown; setMode calls it on every
     * mode change, which lifts dimming outside PLAYING.
     */
    private fun wakeScreen() {
        // Only undoes dimming when it is active.
        if (dimmed) {
            // Preview rendering resumes.
            dimmed = false
            // Hides the overlay.
            dimOverlay.visibility = View.GONE
            // -1 hands brightness back to the system setting.
            window.attributes = window.attributes.apply { screenBrightness = -1f }
        }
        // Starts the countdown again, which only counts while playing.
        scheduleDim()
    }

    /**
     * The first touch on a dimmed screen is consumed, so it only wakes the display and cannot
     * press a button underneath; other touch-downs just restart the countdown.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touch-downs count.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Consumed: this touch reaches no view.
            if (dimmed) { wakeScreen(); return true }
            // Any other touch-down restarts the dim timer.
            scheduleDim()
        }
        // Normal dispatch to the views.
        return super.dispatchTouchEvent(ev)
    }

    // --- Anmeldung ---

    private fun loggedIn() = cloudStatus.authenticated || settings.token != null

    /** Kamera starten, sobald eingeloggt und die Kamera-Berechtigung erteilt ist. */
    private fun startCameraWhenAllowed() {
        // Waits for a login; a stored token counts as logged in even before the cloud confirms it.
        if (cameraStarted || !loggedIn()) return
        // Asks for the camera permission when it is missing.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult finishes the start.
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 1)
            // The camera opens later from the permission callback.
            return
        }
        // Set first so a second call cannot open the camera again.
        cameraStarted = true
        // Opens, restores zoom and locks after 2.5 s.
        startCamera()
    }

    // --- Rechtliches: zentrale Seiten ---

    private fun openUrl(path: String) = runCatching {
        // Fixed base plus the given path.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://software.zielwerk.example$path")))
    }.onFailure { infoText.text = "Kein Browser gefunden: https://software.zielwerk.example$path" }

    /**
     * Tappable legal rows. A new set is built for each use, because one view can have only one
     * parent and both the settings and account screens show them.
     */
    private fun legalLinks(): LinearLayout = LinearLayout(this).apply {
        // One row per line.
        orientation = LinearLayout.VERTICAL
        // Pairs of shown label and path under the site base.
        listOf(
            "Impressum" to "/impressum.html",
            "Datenschutzerklärung" to "/datenschutz.html",
            "AGB / Nutzungsbedingungen" to "/agb.html",
            "Meine Daten: Export und Kontolöschung (Zielwerk-Portal)" to "/games/",
        ).forEach { (label, path) ->
            addView(Ui.label(context, label, 14f, Ui.CYAN_LIGHT, true).apply {
                // 7 dp vertical padding enlarges the tap area.
                setPadding(0, Ui.dp(context, 7f).toInt(), 0, Ui.dp(context, 7f).toInt())
                // Opens the row's page.
                setOnClickListener { openUrl(path) }
            })
        }
    }

    // --- Diagnoseberichte: freiwillig ---

    private fun askDiagnosticsConsent() {
        // Cannot be dismissed without a choice. "Allow" stores consent first, so setDiagnostics
        // passes its consent check; the neutral button opens the privacy page and leaves consent
        // unset, and since consentAsked is already true the dialog does not return in this run.
        dialog()
            .setTitle("Diagnose-Berichte (freiwillig)")
            .setMessage(
                "Damit wir die Erkennung verbessern können, darf die App Diagnose-Berichte an " +
                    "den Zielwerk-Server senden:\n\n" +
                    "• Bilder aus der Kamera (dein Dartboard und was davor im Bild ist) bei Würfen " +
                    "und Ereignissen\n" +
                    "• Erkennungsdaten, Einstellungen, Bildschirmfotos der App\n\n" +
                    "Die Berichte sind deinem Konto zugeordnet und werden nur zur Fehleranalyse und " +
                    "Verbesserung der Erkennung genutzt, nicht weitergegeben. Du kannst das jederzeit " +
                    "in den Einstellungen abschalten; die Löschung gespeicherter Berichte kannst du " +
                    "beim Zielwerk-Support anfordern (siehe Impressum/Datenschutz).\n\n" +
                    "Bitte achte darauf, dass keine Personen im Kamerabild sind.",
            )
            .setPositiveButton("Erlauben") { _, _ ->
                settings.diagnosticsConsent = true; setDiagnostics(true, "am Handy")
            }
            .setNegativeButton("Nicht senden") { _, _ ->
                settings.diagnosticsConsent = false; setDiagnostics(false, "am Handy")
            }
            .setNeutralButton("Datenschutz") { _, _ -> openUrl("/datenschutz.html") }
            .setCancelable(false)
            .show()
    }

    // --- Kamera-Start ---

    private fun startCamera() {
        // Opens the camera, restores the saved zoom and waits 2.5 s for auto exposure before
        // locking, then leaves STARTING.
        camera.open()
        // Before locking, so exposure settles at this zoom.
        camera.setZoom(settings.zoom) // gespeicherten Zoom wiederherstellen
        // Rotation belongs to the worker thread, so it is set there.
        worker.handler.post {
            // Rotation that makes frames upright for this sensor and display rotation.
            worker.rotation = CameraController.uprightRotation(
                camera.sensorOrientation, windowManager.defaultDisplay.rotation)
        }
        // Kurz einschwingen lassen, dann die Kamera festsetzen.
        ui.postDelayed({
            // Fixes the camera parameters after settling.
            camera.lock()
            // READY with a saved calibration, otherwise SETUP.
            setMode(if (settings.calibration != null) Mode.READY else Mode.SETUP)
            // The session description goes with the report.
            uploader.manifest(sessionInfo())
        }, 2500)
    }

    /**
     * Snapshot of device, camera, calibration and detection values for the uploader manifest;
     * engine_abi is JSON null when the engine's ABI text does not parse.
     */
    private fun sessionInfo(): JSONObject = JSONObject()
        .put("format", "vision180-phone-report-v1")
        .put("app_version", BuildConfig.VERSION_NAME)
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", Build.VERSION.SDK_INT)
        .put("engine_abi", runCatching { JSONObject(NativeEngine.abiInfo()) }.getOrNull() ?: JSONObject.NULL)
        .put("camera_size", JSONArray().put(camera.size.width).put(camera.size.height))
        .put("sensor_orientation", camera.sensorOrientation)
        .put("rotation", worker.rotation)
        .put("exposure", camera.exposureInfo())
        .put("zoom", camera.zoom)
        .put("calibration_zoom", settings.calibrationZoom)
        .put("calibration", settings.calibration?.let {
            // Saved matrix and its frame size.
            JSONObject().put("board_to_image", it.boardToImage).put("width", it.width).put("height", it.height)
        } ?: JSONObject.NULL)
        .put("detection", settings.detection.let {
            // The detection thresholds in use.
            JSONObject()
                .put("miss_radius_mm", it.missRadiusMm)
                .put("shaft_min_mm", it.shaftMinMm)
                .put("miss_requires_strong", it.missRequiresStrong)
        })

    /**
     * Renders the current frame at full frame size for a report. The caller receives the bitmap; a
     * failed render recycles it and returns null.
     */
    private fun captureFrame(): Bitmap? {
        // Frame size; 0 before frames arrive.
        val size = worker.frameSize()
        // No frame yet.
        if (size[0] <= 0) return null
        // Full frame size, not the preview scale.
        val bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)
        // A failed render frees the bitmap at once.
        return if (worker.render(bitmap)) bitmap else { bitmap.recycle(); null }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver. Temperature arrives in
     * tenths of a degree, so 312 becomes 31.2; missing values fall back to 0 °C, level -1 and not
     * plugged.
     */
    private fun battery(): JSONObject {
        // Null receiver: only the last sticky broadcast is read.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Temperature, level and plug state.
        return JSONObject()
            .put("temperature_c", (intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0)
            .put("level", intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1)
            .put("plugged", (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
    }

    // --- EngineWorker.Listener ----------------------------------------------------------------

    override fun onStep(step: JSONObject, frameToResultMs: Double) {
        // Runs on the worker thread for every frame result; only the lines posted through `ui`
        // touch views. The time is taken first so boardState sees even error frames as fresh.
        lastFrameAt = SystemClock.elapsedRealtime()
        // Every step goes to an active recording.
        if (recorder.active) recorder.log(step, frameToResultMs)
        // Error steps show their message and skip the rest.
        if (step.has("error")) {
            // Shown in the info line.
            ui.post { infoText.text = step.optString("error") }
            // Recorded when diagnostics are on.
            if (uploader.enabled) uploader.note("frame_error", step)
            // No rate or result handling for error steps.
            return
        }
        // Null on steps without a result.
        val result = step.optJSONObject("result")
        // second-camera steps don't feed the rate estimate
        if (!step.has("second_camera")) updateRate(step)
        // Updates the drift matrix from the step's registration data; steps without one keep the
        // previous drift.
        step.optJSONObject("registration")?.optJSONArray("h")?.let { drift = BoardView.homography(it) }
        // Only steps carrying a snapshot are uploaded.
        if (uploader.enabled && !step.isNull("snapshot")) {
            // Report key of arm and round, for example "a2-r5"; it falls back to round 0 without a
            // result.
            val key = "a$armCount-r${result?.optInt("round") ?: 0}"
            // Each step is logged under its key.
            uploader.step(key, step, frameToResultMs)
            // one keyframe for each detection-relevant change
            if (result != null && shouldCapture(step, result)) {
                // Keyframe with a full-size frame, taken on the worker thread.
                uploader.event(key, step, frameToResultMs, captureFrame())
            }
        }
        // For the 60 s health interval.
        val now = SystemClock.elapsedRealtime()
        // One health note per minute at most, and only with diagnostics on.
        if (uploader.enabled && now - healthAt >= 60_000) {
            // Restarts the interval.
            healthAt = now
            // Battery, latency, exposure, gate and upload counts.
            uploader.note("health", JSONObject()
                .put("battery", battery()).put("latency_ms", frameToResultMs)
                .put("exposure", camera.exposureInfo())
                .put("gate", step.optJSONObject("gate") ?: JSONObject.NULL)
                .put("upload_pending", uploader.pending).put("upload_done", uploader.uploaded))
        }
        // Results are kept for boardState and fuseSecond, then handed to the main thread.
        if (result != null) {
            // Read by fuseSecond, boardState and remoteState.
            lastResult = result
            // Latency of this result.
            lastLatencyMs = frameToResultMs
            // onResult runs on the main thread.
            ui.post { onResult(result, frameToResultMs) }
        }
    }

    // --- auto-keyframe triggers ----------------------------------------------------------------

    private fun shouldCapture(step: JSONObject, result: JSONObject): Boolean {
        // Decides whether a step is worth a keyframe. An unchanged READY or a READY without a
        // reason is skipped; otherwise the key is status|reason|snapshot epoch, and an equal key
        // or a capture within 250 ms is skipped, except for the three hand and dart states, which
        // always capture.
        val status = result.optString("status")
        // Nothing new on an unchanged READY.
        if (status == "READY" && result.optBoolean("unchanged")) return false
        // A plain READY is not worth a frame.
        if (status == "READY" && result.optString("reason").isEmpty()) return false
        // Equal status, reason and epoch mean nothing changed.
        val key = "$status|${result.optString("reason")}|" +
            step.optJSONObject("snapshot")?.optInt("epoch")
        // Repeated keys and captures within 250 ms are skipped; hand/dart states
        // (DART_CANDIDATE/DART_REMOVED/EMPTY_RESET) always shoot.
        val criticalHand = status in setOf("DART_CANDIDATE", "DART_REMOVED", "EMPTY_RESET")
        // For the 250 ms spacing.
        val now = SystemClock.elapsedRealtime()
        // Repeat or too soon.
        if (!criticalHand && (key == lastCaptureKey || now - lastCaptureAt < 250)) return false
        // Remembered for the next comparison.
        lastCaptureKey = key
        // Start of the next 250 ms window.
        lastCaptureAt = now
        // Take the frame.
        return true
    }

    // --- second-camera fusion ------------------------------------------------------------------

    private fun trackOwnDarts(result: JSONObject) {
        // Publishes this phone's darts for a main phone (used when this phone is the second
        // camera). A dart's first-seen time survives repeated results through a key of round, id
        // and coordinates cut to whole numbers: (12.7, -40.2) with id 1 in round 3 gives
        // "3:1:12:-40".
        val entries = result.optJSONArray("entries") ?: return
        // The previous round is kept when the result has none.
        val round = result.optInt("round", ownRound)
        // A new round forgets all first-seen times.
        if (round != ownRound) { ownSeenAt.clear(); ownRound = round }
        // Wall clock, so the main phone can correct for clock offset.
        val now = System.currentTimeMillis()
        // New list each call.
        val list = JSONArray()
        for (i in 0 until entries.length()) {
            // Entries that are not objects are skipped.
            val e = entries.optJSONObject(i) ?: continue
            // Entries without a board position are skipped.
            val xy = e.optJSONArray("board_xy_nominal_mm") ?: continue
            // May be missing.
            val field = e.optJSONObject("field")
            // Falls back from "label" to "selected_field", then to an empty string.
            val label = field?.optString("label").orEmpty().ifEmpty { field?.optString("selected_field").orEmpty() }
            // key from round, id and truncated position
            val key = "$round:${e.optInt("id")}:${xy.optDouble(0).toInt()}:${xy.optDouble(1).toInt()}"
            // "weak" when no confidence level is given.
            val level = e.optJSONObject("confidence")?.optString("level") ?: "weak"
            // One object per dart with id, position, field, level and first-seen time.
            list.put(JSONObject().put("id", e.optInt("id"))
                .put("x", xy.optDouble(0)).put("y", xy.optDouble(1))
                .put("field", label).put("level", level)
                .put("seen_ms", ownSeenAt.getOrPut(key) { now }))
        }
        // Swapped in whole for secondState.
        ownDarts = list
    }

    // --- WebRemote.Host ------------------------------------------------------------------------

    override fun secondState(): JSONObject? {
        // Null when this phone is not the second camera.
        if (!settings.secondCamera) return null
        // Logged out: only the role "locked".
        if (!loggedIn()) return JSONObject().put("role", "locked")
        // Current clock, play state, round and darts; darts are empty unless a game runs.
        return JSONObject().put("role", "second").put("now_ms", System.currentTimeMillis())
            .put("playing", mode == Mode.PLAYING)
            .put("round", ownRound).put("darts", if (mode == Mode.PLAYING) ownDarts else JSONArray())
            .put("calibrated", settings.calibration != null)
    }

    /**
     * A second phone gives its address and PIN for pairing; a main phone gives only its role.
     */
    override fun pairInfo(): JSONObject = if (settings.secondCamera) {
        // Empty url when there is no Wi-Fi address.
        JSONObject().put("role", "second").put("url", remote.url() ?: "").put("pin", settings.remotePin)
    } else {
        // Role only.
        JSONObject().put("role", "main")
    }

    /** Board image as JPEG; null when not logged in. */
    override fun secondBoard(radiusMm: Double): ByteArray? =
        if (loggedIn()) mediaSource().boardJpeg(0, radiusMm) else null

    // --- Auto-Pairing via Account-Erkennung ----------------------------------------------------

    override fun onPeers(peers: JSONArray) {
        ui.post {
            // Auto-pairing only ever configures a MAIN phone; a device that is itself the
            // second camera never rewrites its pair target from the peer list.
            if (settings.secondCamera) return@post
            // Non-object entries are dropped.
            val list = (0 until peers.length()).mapNotNull { peers.optJSONObject(it) }
            // First peer with role "second", if any.
            val peer = list.firstOrNull { it.optString("role") == "second" } ?: return@post
            // Peer address.
            val url = peer.optString("url")
            // Peer PIN.
            val pin = peer.optString("pin")
            // Both are needed.
            if (url.isEmpty() || pin.isEmpty()) return@post
            // Saved addresses are kept without the scheme.
            val address = url.removePrefix("http://")
            // Same pair: nothing to do.
            if (address == settings.secondAddress && pin == settings.secondPin) return@post
            // New address without the scheme.
            settings.secondAddress = url.removePrefix("http://")
            // New PIN.
            settings.secondPin = pin
            // Reconnects with the new pair.
            second.configure(settings.secondAddress, settings.secondPin)
            // Tells the user about the automatic pairing.
            infoText.text = "Zweithandy gefunden – verbinde automatisch."
            // Shows the new state in the tile.
            refreshTiles()
        }
    }

    /**
     * The second-camera role is saved before the dialog, and OK restarts the app so it comes up in
     * that role.
     */
    override fun onSecondDetected() {
        // Posted to the main thread.
        ui.post {
            // Saved at once, before the user answers.
            settings.secondCamera = true
            // The only button restarts the app.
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

    /**
     * Updates the shown text and, when the second phone sent a state, may adopt one of its darts.
     */
    override fun onSecondState(state: JSONObject?, text: String) {
        // Posted to the main thread.
        ui.post {
            // Kept for the tile and the settings card.
            secondText = text
            // Only states with data can be adopted.
            state?.let { fuseSecond(it) }
            // Settings-card label.
            secondStatus.text = text
        }
    }

    /**
     * Re-measures the board after the camera was moved. The rejection must last 1.5 s, attempts
     * are spaced at least 3 s apart and only one runs at a time. Example: rejected from 0 s, the
     * first attempt comes with a rejected result at 1.5 s or later; if that fails, the next
     * attempt comes no earlier than 4.5 s.
     */
    private fun maybeAutoCalibrate() {
        // No saved calibration: nothing to start from.
        val cal = settings.calibration ?: return
        // Monotonic clock for the spacing.
        val now = SystemClock.elapsedRealtime()
        // First rejected result starts the clock.
        if (rejectedSince == 0L) rejectedSince = now
        if (autoCalibrating || now - rejectedSince < 1500) return
        if (now - lastAutoAttempt < 3000) return  // max alle 3 s
        // Cleared in onAutoCalibration.
        autoCalibrating = true
        // Start of the next 3 s spacing.
        lastAutoAttempt = now
        // Tells the user the board is being re-measured.
        statusText.text = "Board oder Handy hat sich bewegt – vermesse neu …"
        // Old matrix as the starting guess.
        worker.calibratePrior(cal.boardToImage)
    }

    /** Startet die App nach kurzer Verzögerung neu und beendet den laufenden Prozess. */
    private fun restartApp(): Boolean =
        ui.postDelayed({
            // After 400 ms, starts the launcher activity in a cleared new task and then ends the
            // process.
            val launch = packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Only when a launch intent exists.
            if (launch != null) startActivity(launch)
            // Ends the process even when no launch intent was found.
            Runtime.getRuntime().exit(0)
        }, 400)

    /**
     * Handles a result on the main thread, only while PLAYING. Tracker actions come first (throws,
     * takeouts, hidden or fallen darts), then round-boundary bookkeeping, status text,
     * auto-recalibration and the score.
     */
    private fun onResult(result: JSONObject, frameToResultMs: Double) {
    // Results outside a game are ignored.
    if (mode != Mode.PLAYING) return
    // One result can yield several actions.
    for (action in tracker.onResult(result)) {
        when (action) {
            is RoundTracker.Action.Throw -> {
                // The first throw of a round fixes the cloud context for the whole round.
                if (roundContext == null) roundContext = cloud.contextSnapshot()
                // Null when no web game is connected.
                val ctx = roundContext
                // Null data means no throw is sent.
                val data = CloudProtocol.throwData(
                    action.entry, action.identity, action.dartNumber)
                // Sent only with both a game context and throw data.
                if (ctx != null && data != null) {
                    // Adds frame and processing timing to the throw.
                    data.put("recognition_timing", JSONObject()
                        .put("frame_to_result_ms", frameToResultMs)
                        .put("process_ms", result.optDouble("processMs")))
                    // Each throw is its own episode with sequence 1.
                    cloud.enqueue(ctx, action.identity, 1, "v180.throw", data)
                }
                // Latency without decimals.
                val ms = String.format("%.0f", frameToResultMs)
                // A dart adopted from the second phone shows that source instead of a latency.
                val secondary = result.optString("reason") == "SECOND_CAMERA"
                // Dart number, segment, source or latency, and a note when there is no web game.
                infoText.text = "Wurf ${action.dartNumber}: " +
                    "${data?.optString("segment") ?: "?"}" +
                    (if (secondary) " · vom Zweithandy" else " · $ms ms") +
                    (if (ctx == null) " · nur lokal (kein Web-Spiel)" else "")
            }
            is RoundTracker.Action.TakeoutStarted -> {
                // Start of a takeout, sequence 1 of its episode.
                val ctx = roundContext ?: cloud.contextSnapshot()
                // Sent only with a game context.
                if (ctx != null)
                    // Takeout start for this episode.
                    cloud.enqueue(ctx, action.episode, 1, "v180.takeout",
                        CloudProtocol.takeoutData(action.episode, false))
            }
            is RoundTracker.Action.TakeoutFinished -> {
                // End of the takeout, sequence 2 of the same episode.
                val ctx = roundContext ?: cloud.contextSnapshot()
                // Sent only with a game context.
                if (ctx != null)
                    // Takeout end for this episode.
                    cloud.enqueue(ctx, action.episode, 2, "v180.takeout",
                        CloudProtocol.takeoutData(action.episode, true))
                // The next throw captures a new context.
                roundContext = null  // nächste Aufnahme = neue Runde
            }
            is RoundTracker.Action.HiddenUnresolved -> {
                // The user enters this dart by hand.
                infoText.text = "Ein Pfeil konnte nicht gezählt werden – " +
                    "bitte im Spiel von Hand eintragen. " +
                    "Tipp: zuerst den vorderen Pfeil ziehen, dann zählt die App " +
                    "den dahinter nach."
                // A copy of the result is recorded.
                uploader.note("hidden_unresolved", JSONObject(result.toString()))
            }
            is RoundTracker.Action.DartFellOut -> {
                // Last known dart, if any.
                val dart = action.dart
                // Counted throws stay counted.
                infoText.text = "Ein Pfeil ist herausgefallen" +
                    (dart?.let { " (zuletzt ${it.label})" } ?: "") +
                    ". Gezählte Würfe bleiben gezählt – bei Bedarf im Web korrigieren."
            }
        }
    }
    // EMPTY_RESET marks the board as cleared after a round.
    val status = result.optString("status")
    // Round boundary for the reports.
    if (status == "EMPTY_RESET") {
        // Vorherige Runde unter a{armCount}-r{Runde - 1} abschließen
        val prevReset = result.optInt("round") - 1
        // Closes that round's report.
        uploader.closeRound("a$armCount-r$prevReset")
    }
    // Zweithandy: nach dem Räumen starten die Dart-Meldungen neu
    if (status == "EMPTY_RESET") {
        // Second-phone darts older than this are ignored from now on.
        roundStartedAt = System.currentTimeMillis()
        // Dart keys can repeat in the new round.
        adoptedSecond.clear()
    }
    // Only a second camera publishes its own darts.
    if (settings.secondCamera) trackOwnDarts(result)
    // Detail code for the status text.
    val reason = result.optString("reason")
    // German display text for status and reason.
    statusText.text = describe(status, reason)
    // Engine flags; null when missing.
    val flags = result.optJSONObject("engine_flags")
    // A pending hidden dart overrides the text unless a hit was just found.
    if (flags?.optBoolean("hidden_pending") == true && status != "DART_CANDIDATE") {
        // Tells the user to keep throwing and to pull the front dart first.
        statusText.text = "Ein Pfeil ist noch nicht sicher erkannt (verdeckt oder " +
            "überlappt) – einfach weiterwerfen. Beim Ziehen zuerst den vorderen " +
            "Pfeil ziehen, dann wird er nachgezählt."
    }
    // Red on a rejected calibration, otherwise white.
    statusText.setTextColor(
        if (status == "CALIBRATION_REJECTED") Color.rgb(255, 120, 120) else Color.WHITE)
    // Only a moved or blocked camera starts automatic re-measuring.
    if (status == "CALIBRATION_REJECTED" &&
        result.optString("reason") == "CAMERA_MOVED_OR_VIEW_OBSCURED") {
        // Waits 1.5 s and spaces attempts 3 s apart.
        maybeAutoCalibrate()
    } else {
        // Any other result ends the rejection period.
        rejectedSince = 0L
    }
    // Refreshes the score.
    updateScore()
    }

    // ---- Zweithandy ---------------------------------------------------------

    /** Übernimmt einen vom Zweithandy gemeldeten Pfeil, den das eigene Bild nicht erfasst hat. */
    private fun fuseSecond(state: JSONObject) {
        // Runs only while both phones are playing, and never during a takeout, with a hand in view
        // or with three own darts.
        if (mode != Mode.PLAYING || !state.optBoolean("playing")) return
        // Snapshot of the latest own result.
        val main = lastResult
        // Engine flags of that result.
        val flags = main.optJSONObject("engine_flags")
        // No adoption during a takeout.
        if (flags != null && flags.optBoolean("takeout")) return
        // No adoption with a hand in view.
        if (flags != null && flags.optBoolean("hand")) return
        // Darts the own camera already counted.
        val entries = main.optJSONArray("entries") ?: JSONArray()
        // A full round takes no more darts.
        if (entries.length() >= 3) return
        // This phone's wall clock.
        val now = System.currentTimeMillis()
        // Uhrenversatz zwischen Zweithandy und diesem Gerät
        val offset = now - state.optLong("now_ms", now)
        // Nothing to adopt without darts.
        val darts = state.optJSONArray("darts") ?: return
        for (i in 0 until darts.length()) {
            // Non-object entries are skipped.
            val dart = darts.optJSONObject(i) ?: continue
            // First-seen time moved to this phone's clock.
            val seenAt = dart.optLong("seen_ms") + offset
            // Darts from before this round (with 500 ms slack) are skipped.
            if (seenAt < roundStartedAt - 500) continue
            // Adoption key for this dart.
            val key = "${state.optInt("round")}:${dart.optInt("id")}"
            // Already adopted or matched.
            if (adoptedSecond.contains(key)) continue
            // Board x of the dart.
            val x = dart.optDouble("x")
            // Board y of the dart.
            val y = dart.optDouble("y")
            // Schon im eigenen Bild erkannt (unter 20 mm Abstand)?
            val known = (0 until entries.length()).any { j ->
                val xy = entries.optJSONObject(j)?.optJSONArray("board_xy_nominal_mm")
                // Distance to each own dart in board units.
                xy != null && Math.hypot(xy.optDouble(0) - x, xy.optDouble(1) - y) < 20.0
            }
            // Already counted here.
            if (known) {
                // Never checked again this round.
                adoptedSecond.add(key)
                // Next dart.
                continue
            }
            // A pending hidden own dart lets any dart through; otherwise only strong hits on a
            // field.
            val hiddenPending = flags != null && flags.optBoolean("hidden_pending")
            // The quality checks apply only without a pending hidden dart.
            if (!hiddenPending) {
                // Weak reports are skipped.
                if (dart.optString("level") != "strong") continue
                // Misses are not adopted.
                if (dart.optString("field") == "MISS") continue
            }
            // Waits 400 ms with a pending hidden dart, otherwise 2.5 s after first sight, so the
            // own camera gets the chance to see the dart itself.
            if (now - seenAt >= (if (hiddenPending) 400L else 2500L)) {
                // Marked before the engine call so it is not adopted twice.
                adoptedSecond.add(key)
                // Records the adopted dart and the own entries.
                uploader.note("second_camera_adopt", JSONObject()
                    .put("dart", dart)
                    .put("main_entries", entries)
                    .put("flags", flags ?: JSONObject.NULL))
                // Hands position, field and level to the engine as a second-camera dart.
                worker.adopt(x, y, dart.optString("field"), dart.optString("level", "strong"))
                // At most one dart per second-phone update.
                return
            }
        }
    }

    /**
     * Answers both the zoom recalibration and the automatic re-measuring. It measures how far the
     * new matrix moved the board compared with the saved one, records the result, and then either
     * re-arms, stops for a dart pull, or counts a failure.
     */
    override fun onAutoCalibration(result: JSONObject) {
        // Posted to the main thread.
        ui.post {
            // Allows the next automatic attempt.
            autoCalibrating = false
            // The saved calibration to compare with.
            val calibration = settings.calibration
            // Accepted needs a new matrix and a saved one to compare.
            val accepted = result.optBoolean("accepted") && result.has("board_to_image") && calibration != null
            // Mean distance between old and new calibration over 20 points on a 170 mm circle.
            val shift = if (accepted) {
                // Old matrix.
                val old = BoardView.homography(calibration!!.boardToImage)
                // New matrix.
                val new = BoardView.homography(result.getJSONArray("board_to_image"))
                var sum = 0.0
                // 20 points every 18° starting at -81°, on radius 170.
                for (i in 0 until 20) {
                    // Angle of point i.
                    val angle = Math.toRadians(i * 18 - 81.0)
                    // Board radius of the sample points.
                    val radius = 170.0
                    // Point through the old matrix.
                    val a = BoardView.project(old, Math.cos(angle) * radius, Math.sin(angle) * radius)
                    // Same point through the new matrix.
                    val b = BoardView.project(new, radius * Math.cos(angle), Math.sin(angle) * radius)
                    // Pixel distance between the two.
                    sum += Math.hypot(a[0] - b[0], a[1] - b[1])
                }
                // Mean shift; a board moved 5 px to the side gives 5.0.
                sum / 20
            } else {
                // NaN when not accepted.
                Double.NaN
            }
            // Reported as a zoom or auto calibration, with the shift (null when NaN), the dart
            // count, the zoom and a frame.
            uploader.note(
                if (zoomRecalibration) "zoom_calibration" else "auto_calibration",
                JSONObject(result.toString())
                    .put("ring_shift_px", if (shift.isFinite()) shift else JSONObject.NULL)
                    .put("darts_in_round", tracker.darts.size)
                    .put("zoom", camera.zoom),
                captureFrame()
            )
            // The zoom branch takes any accepted result regardless of shift.
            if (zoomRecalibration) {
                // Consumed here.
                zoomRecalibration = false
                // Rejected after zoom: fall back to a manual tap.
                if (!accepted) {
                    // Back to tap calibration.
                    setMode(Mode.CALIBRATING)
                    // Tap prompt.
                    statusText.text = "Nach dem Zoomen bitte auf das Feld der 20 tippen."
                    // Readable reason from the rejection or error code.
                    infoText.text = describeCalibrationError(
                        result.optString("rejection").ifEmpty { result.optString("error") })
                    // Done.
                    return@post
                }
                // Stores the matrix, frame size and the new calibration zoom.
                saveCalibration(result, result.optJSONArray("image_size"))
                // Board drawing follows the new matrix.
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                // Read and cleared together.
                val resume = zoomResume
                zoomResume = false
                // Re-arm only when the game was interrupted and no darts are counted.
                if (resume && tracker.darts.isEmpty()) {
                    // Starts tracking again.
                    armNow()
                } else if (resume) {
                    // Darts are counted, so the player pulls them first.
                    setMode(Mode.READY)
                    // Asks for a dart pull and then Start.
                    statusText.text = "Neu vermessen. Pfeile ziehen, dann „Start“ tippen."
                } else {
                    // Not interrupted: just calibrated.
                    setMode(Mode.READY)
                }
                // Zoom, confirmation and fill advice.
                infoText.text = "Zoom " + "%.1f".format(camera.zoom) + "× · neu vermessen. " +
                    boardFill(result.getJSONArray("board_to_image"))
                // Done.
                return@post
            }
            // Accepted automatic results are used only when the mean shift is at most 200 px.
            if (accepted && shift.isFinite() && shift <= 200.0) {
                // A success ends the failure streak.
                autoFailures = 0
                // The rejection period is over.
                rejectedSince = 0L
                // Stores the new calibration.
                saveCalibration(result, result.optJSONArray("image_size"))
                // Board drawing follows the new matrix.
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                // With an empty round, re-arm at once.
                if (tracker.darts.isEmpty()) {
                    // Shows the measured shift.
                    infoText.text = "Automatisch nachkalibriert (Verschiebung %.1f px).".format(shift)
                    // Arms again.
                    armNow()
                    // Done.
                    return@post
                }
                // Darts already counted in this round: stop and let the player pull them first.
                running = false
                // The engine stops tracking.
                worker.disarm()
                // Waits for Start.
                setMode(Mode.READY)
                // Shift and pull-then-Start prompt.
                statusText.text = "Neu vermessen (%.1f px). Pfeile ziehen, dann „Start“ tippen.".format(shift)
                // Counted throws stay counted.
                infoText.text = "Gezählte Würfe dieser Runde bleiben gezählt."
                // Done.
                return@post
            }
            // Rejected, missing or too-large shift.
            autoFailures++
            infoText.text = if (autoFailures >= 5) {
                "Automatisches Nachkalibrieren gelingt nicht – bitte „Kalibrieren“ tippen."
            } else {
                // Rejection code, then error code, then "shift too large".
                val reason = result.optString("rejection").ifEmpty {
                    // Fallback text when both codes are empty.
                    result.optString("error").ifEmpty { "Verschiebung zu groß" }
                }
                "Nachkalibrieren noch nicht möglich ($reason) – neuer Versuch …"
            }
        }
    }

    /**
     * Handles a manual or remote calibration. A remote one is stored and armed at once; a manual
     * one goes to REVIEW for the user to accept. A sensor-based result marked uncertain asks for a
     * tap on the 20 instead.
     */
    override fun onCalibration(result: JSONObject) {
        // Posted to the main thread.
        ui.post {
            // Manual calibration answering a remote calibrate command closes that
            // command; auto-calibration does not.
            val remote = pendingCommand?.takeIf { it.second == "calibrate" }
            // Recorded as remote or manual calibration, with a frame.
            uploader.note(if (remote != null) "remote_calibration" else "calibration", result, captureFrame())
            // True when the 20 was placed from the motion sensors.
            val imageUp = result.optString("orientation_source") == "IMAGE_UP"
            // Accepted with a matrix.
            if (result.optBoolean("accepted") && result.has("board_to_image")) {
                // Orientation taken from the phone sensor but reported as uncertain:
                // ask for a tap on the 20.
                if (imageUp) {
                    // Engine report, if any.
                    val report = result.optJSONObject("report")
                    // Unsure orientation means a tap is asked for.
                    if (report != null && report.optBoolean("orientation_uncertain")) {
                        // Back to tap calibration.
                        setMode(Mode.CALIBRATING)
                        // Board found, orientation unclear.
                        statusText.text = "Board gefunden, Lage nicht eindeutig – bitte auf das Feld der 20 tippen."
                        // Done.
                        return@post
                    }
                }
                // Frame size of the calibration.
                val size = result.optJSONArray("image_size")
                // Kept for acceptCalibration and remoteState.
                pendingCalibration = result
                // Shown at once so the user can check the marked 20.
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                // A remote command skips review.
                if (remote != null) {
                    // Remote path: store and arm right away; the command is
                    // acknowledged when arming finishes or fails.
                    saveCalibration(result, size)
                    // onArmed or an armNow failure answers the command.
                    armNow()
                } else {
                    // Fit error; missing gives NaN, which the format prints as "NaN".
                    val rms = result.optJSONObject("report")?.optDouble("rms_px") ?: Double.NaN
                    // Accept button now enabled.
                    setMode(Mode.REVIEW)
                    // Kept for the setup card and remoteState.
                    reviewCheck = evaluateSetup(result)
                    // Shows the verdict.
                    Ui.showSetupCheck(setupCard, reviewCheck)
                    // Asks to accept or tap the right 20.
                    statusText.text = "Rot markiert ist die 20 – stimmt das? Dann „Übernehmen“, sonst auf die richtige 20 tippen."
                    // Fit error, sensor note and fill advice.
                    infoText.text = ("Passgenauigkeit %.2f px" +
                        (if (imageUp) " · 20 per Lagesensor erkannt" else "") +
                        ". Ringe und Drähte prüfen.\n").format(rms) +
                        boardFill(result.getJSONArray("board_to_image"))
                }
            } else {
                // Rejection code, else error code.
                val reason = result.optString("rejection").ifEmpty { result.optString("error") }
                // A remote command fails and the board returns to READY.
                if (remote != null) {
                    // Answers the command.
                    finishCommand(false, "Kalibrierung abgelehnt: $reason")
                    // Back to idle.
                    setMode(Mode.READY)
                } else {
                    // Ask for a tap on the 20 instead.
                    setMode(Mode.CALIBRATING)
                    // The text depends on whether the sensor search was used.
                    statusText.text = if (imageUp) "Board nicht automatisch gefunden – bitte auf das Feld der 20 tippen."
                    else "Kalibrierung nicht gelungen – bitte erneut auf die 20 tippen."
                    // Readable reason.
                    infoText.text = describeCalibrationError(reason)
                }
            }
        }
    }

    /**
     * Answers worker.arm. An error returns to READY and fails any pending command. Otherwise it
     * closes the previous round, starts a new tracker and round and enters PLAYING.
     */
    override fun onArmed(result: JSONObject) {
        // Posted to the main thread.
        ui.post {
            // Arm failed.
            if (result.has("error")) {
                // Not running.
                running = false
                // Error code.
                val err = result.optString("error")
                // Back to idle.
                setMode(Mode.READY)
                // Special text when the image has too little structure.
                statusText.text = if (err.contains("FEATURES_INSUFFICIENT"))
                    "Zu wenig Bildstruktur für die Kamerawache – Licht/Ausschnitt prüfen."
                else "Start fehlgeschlagen: $err"
                // Fails a pending command.
                finishCommand(false, err)
                // Done.
                return@post
            }
            // A fresh arm starts a fresh round.
            tracker.abandon()?.let {
                // A round left open is reported as an abandoned takeout.
                val ctx = roundContext ?: cloud.contextSnapshot()
                // Reported as a finished takeout of its episode.
                if (ctx != null) cloud.enqueue(ctx, it.episode, 2, "v180.takeout",
                    CloudProtocol.takeoutData(it.episode, true))
            }
            // Closed under the old arm count and round, before both are replaced.
            uploader.closeRound("a${armCount}-r${tracker.round}")
            // New report key series.
            armCount++
            tracker = RoundTracker()
            // Next throw captures a context.
            roundContext = null
            // Old drift no longer applies.
            drift = null
            // Round clock for fuseSecond.
            roundStartedAt = System.currentTimeMillis()
            // No darts adopted yet.
            adoptedSecond.clear()
            // Counting starts.
            running = true
            // The arm reply stands in as the latest result until the first step.
            lastResult = result
            // Records the arm with its number.
            uploader.note("armed", JSONObject(result.toString()).put("arm", armCount))
            // Enters PLAYING.
            setMode(Mode.PLAYING)
            // Ready text.
            statusText.text = "Bereit – werfen!"
            // Answers a pending start/reset/calibrate command.
            finishCommand(true, "Board bereit")
            // Recorded if recording.
            recorder.note("armed", result)
        }
    }

    // --- Cloud / server -----------------------------------------------------

    override fun onCloudStatus(status: Cloud.Status) {
        ui.post {
            // Transfer request just appeared.
            val newTransfer = !cloudStatus.transferRequired && status.transferRequired
            // Takeover just happened.
            val tookOver = status.takenOver && !cloudStatus.takenOver
            // Shown only on the edge.
            if (tookOver) {
                // Another board device took over the account: tell the user.
                dialog()
                    .setTitle("Handy abgemeldet")
                    .setMessage(
                        "Dein Vision180-Konto wurde gerade auf einem anderen Board-Gerät " +
                            "angemeldet (zum Beispiel am Board-PC). Pro Konto ist nur ein " +
                            "Board aktiv.\n\n" +
                            "Die Erkennung am Handy läuft weiter, aber Würfe gehen nicht ins " +
                            "Web-Spiel. Die Diagnose bleibt auf dem Handy gespeichert und wird " +
                            "nach der nächsten Anmeldung nachgeladen.\n\n" +
                            "Zum Testen parallel zum PC: am Handy ein anderes Konto verwenden."
                    )
                    .setPositiveButton("Zum Konto") { _, _ -> showScreen(Screen.ACCOUNT) }
                    .setNegativeButton("Später", null)
                    .show()
            }
            // Login edge: check for updates.
            if (status.authenticated && !cloudStatus.authenticated) updater.checkNow()
            // Replaced only after the comparisons above.
            cloudStatus = status
            // Logged in: start the camera and leave the gate.
            if (loggedIn()) {
                // Opens the camera if not yet open.
                startCameraWhenAllowed()
                // Leave the forced account screen.
                if (gate) {
                    // No longer gated.
                    gate = false
                    // Home screen.
                    showScreen(Screen.HOME)
                }
                // Ask for diagnostics consent at most once while the app runs.
                if (status.authenticated && settings.diagnosticsConsent == null && !consentAsked) {
                    // Not asked again in this run.
                    consentAsked = true
                    // Consent dialog.
                    askDiagnosticsConsent()
                }
            } else {
                // Logging out ends a running game.
                if (mode == Mode.PLAYING) stopPlaying()
                // Shows the account screen unless it is already shown as the gate.
                if (screen != Screen.ACCOUNT || !gate) showScreen(Screen.ACCOUNT)
            }
            // Account, status, pending count and last delivery.
            cloudText.text = buildString {
                // Account name or "not logged in".
                append(if (status.authenticated) "Konto: ${status.username}\n" else "Nicht angemeldet\n")
                // Cloud status text.
                append(status.text)
                // Only when messages are waiting.
                if (status.pending > 0) append("\nWartend: ${status.pending}")
                // Only when something was delivered.
                if (status.lastDelivery.isNotEmpty()) append("\nZuletzt: ${status.lastDelivery}")
            }
            // Login or logout form.
            refreshAccount()
            // Tiles and top bar.
            refreshTiles()
            // Takeover question on the edge.
            if (newTransfer) showTransferDialog()
        }
    }

    // --- Updates ------------------------------------------------------------

    private fun onUpdateState(state: Updater.State) {
        // Empty when no version is offered.
        val newVersion = state.offer?.optString("version") ?: ""
        // Shown only with an offer.
        updateButton.visibility = if (state.offer != null) View.VISIBLE else View.GONE
        // Disabled while busy.
        updateButton.isEnabled = !state.busy
        Ui.setText(
            updateButton,
            when {
                // Progress 0 to 99 shows the download percentage; other busy states show the
                // install text.
                state.busy && state.percent in 0..99 -> "Update lädt … ${state.percent} %"
                // Busy without a percentage: installing.
                state.busy -> "Update wird installiert …"
                else -> "Update $newVersion installieren"
            },
        )
        // The installed version when the updater has no text.
        updateText.text = state.text.ifEmpty { "Installiert: ${BuildConfig.VERSION_NAME}" }
        // Update messages also go to the info line.
        if (state.text.isNotEmpty() && (state.offer != null || state.busy || state.text.startsWith("Update"))) {
            // Update text in the info line.
            infoText.text = state.text
        }
        // One dialog per offered version, never while busy.
        if (newVersion.isNotEmpty() && newVersion != announcedUpdate && !state.busy) {
            // Remembered so the dialog shows once.
            announcedUpdate = newVersion
            // Release notes, possibly empty.
            val notes = state.offer?.optString("notes").orEmpty()
            // Offer with install or later.
            dialog()
                .setTitle("Update $newVersion verfügbar")
                .setMessage(
                    "Installiert: ${BuildConfig.VERSION_NAME}" +
                        if (notes.isNotEmpty()) "\n\n$notes" else ""
                )
                .setPositiveButton("Jetzt installieren") { _, _ -> startUpdate() }
                .setNegativeButton("Später", null)
                .show()
        }
    }

    /**
     * Install permission comes first. During a game with darts counted the user must confirm,
     * since installing restarts the app.
     */
    private fun startUpdate() {
        // A non-null intent means the install permission is still missing.
        updater.installPermissionIntent()?.let { intent ->
            dialog()
                .setTitle("Updates erlauben")
                .setMessage(
                    "Android fragt einmalig, ob Vision180 Handy Updates installieren darf. " +
                        "Bitte erlauben und danach erneut auf „Update installieren“ tippen."
                )
                .setPositiveButton("Einstellungen öffnen") { _, _ -> startActivity(intent) }
                .setNegativeButton("Abbrechen", null)
                .show()
            // The user taps the update again after allowing.
            return
        }
        // Counted darts: confirm the restart.
        if (mode == Mode.PLAYING && tracker.darts.isNotEmpty()) {
            // Asks to install now or later.
            dialog()
                .setTitle("Runde läuft")
                .setMessage("Die App startet für das Update neu. Gezählte Würfe bleiben gezählt. Trotzdem jetzt installieren?")
                .setPositiveButton("Installieren") { _, _ -> updater.downloadAndInstall() }
                .setNegativeButton("Später", null)
                .show()
            // Installed only from the dialog.
            return
        }
        // Downloads and installs.
        updater.downloadAndInstall()
    }

    /**
     * Settings pushed by the server, applied on the main thread; unknown types are ignored.
     */
    override fun onServerSetting(type: String, enabled: Boolean) {
        // Posted to the main thread.
        ui.post {
            // Known setting types.
            when (type) {
                "set_diagnostic_reports" -> setDiagnostics(enabled, "vom Server")
                "set_miss_surround" -> {
                    // Replaces the first field of the detection settings with 300 or 240 and keeps
                    // the rest.
                    settings.detection = settings.detection.copy(if (enabled) 300.0 else 240.0)
                    // Confirms, valid from the next start.
                    infoText.text = "Surround ${if (enabled) "an (300 mm)" else "aus (240 mm)"} " +
                        "– vom Server, gilt ab dem nächsten Start."
                }
            }
        }
    }

    /**
     * Switches diagnostics on or off. Switching on needs stored consent: without it the switch is
     * reset, and only a request from this phone opens the consent dialog.
     */
    private fun setDiagnostics(on: Boolean, source: String) {
        // On without consent.
        if (on && settings.diagnosticsConsent != true) {
            // Uploads need the user's consent on this phone.
            if (diagnosticsButton.isChecked) diagnosticsButton.isChecked = false
            // Only this phone can ask for consent.
            if (source == "am Handy") askDiagnosticsConsent()
            else infoText.text = "Diagnose-Berichte nur mit deiner Zustimmung am Handy (Einstellungen)."
            // Nothing changes.
            return
        }
        // Persisted.
        settings.diagnosticsUpload = on
        // Set before the switch, so the switch listener sees equal values and does not call back.
        uploader.enabled = on
        // Engine diagnostics follow.
        worker.setDiagnostics(on)
        // Switch matches without recursion.
        if (diagnosticsButton.isChecked != on) diagnosticsButton.isChecked = on
        // Reports the change and its source.
        infoText.text = "Diagnose-Berichte ${if (on) "an" else "aus"} ($source)."
    }

    /**
     * Accepts one cloud command at a time; others get BOARD_BUSY. The command stays pending until
     * finishCommand, which may happen here, in onCalibration or in onArmed.
     */
    override fun onRemoteCommand(id: String, action: String) {
        // Posted to the main thread.
        ui.post {
            // One command at a time.
            if (pendingCommand != null) {
                // Answered at once.
                cloud.commandResult(id, action, false, "BOARD_BUSY")
                // Done.
                return@post
            }
            // Pending until answered.
            pendingCommand = id to action
            // Known actions.
            when (action) {
                "calibrate" -> {
                    // Needs a saved calibration.
                    val calibration = settings.calibration
                    // No calibration: fail the command.
                    if (calibration == null) {
                        // First calibration has to be done on the phone.
                        finishCommand(false, "Erstkalibrierung am Handy nötig (auf die 20 tippen)")
                        // Done.
                        return@post
                    }
                    // Stops the game before re-measuring.
                    stopPlaying()
                    // Projects the board point (0, -135) through the saved calibration and uses it
                    // as the tapped image point.
                    val c20 = BoardView.project(
                        BoardView.homography(calibration.boardToImage), 0.0, -135.0)
                    // onCalibration answers the command.
                    worker.calibrate(c20[0], c20[1])
                }
                "start" -> {
                    // Already playing is a success; otherwise arming answers it.
                    if (mode == Mode.PLAYING) finishCommand(true, "Läuft bereits") else armNow()
                }
                "stop" -> {
                    // Stops the game.
                    stopPlaying()
                    // Answers at once.
                    finishCommand(true, "Erkennung gestoppt")
                }
                "reset" -> {
                    // Stop, then arm a fresh round.
                    stopPlaying()
                    // onArmed or an armNow failure answers it.
                    armNow()
                }
                else -> finishCommand(false, "UNKNOWN_BOARD_COMMAND")
            }
        }
    }

    /**
     * Image source for remote and pairing: camera 0 is this phone, camera 1 is the paired second
     * phone, which is used only when this phone is the main one.
     */
    override fun mediaSource(): BoardMedia.Source = object : BoardMedia.Source {
        // Raw frame by camera index.
        override fun rawJpeg(camera: Int): ByteArray? = when (camera) {
            // This phone's frame, at most 1280 wide.
            0 -> cameraJpeg(1280, BoardMedia.QUALITY)
            // The second phone's frame, only on a main phone.
            1 -> if (!settings.secondCamera) second.rawJpeg() else null
            else -> null
        }

        // Board-centred JPEG of the given radius. It renders only when the frame size matches the
        // calibration, and uses the shared bitmap under mediaLock.
        override fun boardJpeg(camera: Int, radiusMm: Double): ByteArray? {
            // The second phone renders its own.
            if (camera == 1 && !settings.secondCamera) return second.boardJpeg(radiusMm)
            // Only cameras 0 and 1 exist.
            if (camera != 0) return null
            // No saved calibration: no board image.
            val calibration = settings.calibration ?: return null
            // Render only when the current frame size matches the calibration.
            val size = worker.frameSize()
            // Skipped when the frame size differs from the calibration.
            if (size[0] != calibration.width
                || size[1] != calibration.height) return null
            // One caller at a time uses the shared bitmap.
            synchronized(mediaLock) {
                // Created once, then reused.
                val surface = mediaBoard
                    ?: Bitmap.createBitmap(BoardMedia.BOARD_SIZE, BoardMedia.BOARD_SIZE, Bitmap.Config.ARGB_8888).also { mediaBoard = it }
                // No JPEG when rendering fails.
                if (!worker.renderBoard(surface, calibration.boardToImage.toString(), radiusMm)) return null
                // Starting capacity of 160 000 bytes.
                val stream = ByteArrayOutputStream(160_000)
                // JPEG at the shared quality.
                surface.compress(Bitmap.CompressFormat.JPEG, BoardMedia.QUALITY, stream)
                // Adds the radius to the JPEG.
                return BoardMedia.withGeometry(stream.toByteArray(), radiusMm)
            }
        }
    }

    /**
     * Builds the state and health objects for the remote. "Fresh" means a step within the last 500
     * ms. Status: Stopped when not running, Starting when stale or rejected, Takeout while pulling
     * or at three or more darts, else Throw. Example: running, fresh and 3 entries gives
     * "Takeout".
     */
    override fun boardState(): Pair<JSONObject, JSONObject> {
        // The range check also rejects negative gaps.
        val fresh = SystemClock.elapsedRealtime() - lastFrameAt in 0..500
        // Running with fresh frames and no rejection.
        val active = running && fresh && lastResult.optString("status") != "CALIBRATION_REJECTED"
        // Own darts of the latest result.
        val entriesArr = lastResult.optJSONArray("entries")
        // Count of own darts; 0 when missing.
        val dartCount = entriesArr?.length() ?: 0
        // Engine's takeout flag.
        val takeout = lastResult.optJSONObject("engine_flags")?.optBoolean("takeout") == true
        // Engine status.
        val phase = lastResult.optString("status")
        // Takeout from the flag, a removed dart or a pending empty board.
        val takeoutPhase = takeout ||
            phase == "DART_REMOVED" || phase == "EMPTY_PENDING"
        // Coarse state for the remote.
        val status = when {
            // Not armed.
            !running -> "Stopped"
            // Armed but stale or rejected.
            !active -> "Starting"
            // Pulling darts or three darts thrown.
            takeoutPhase || dartCount >= 3 -> "Takeout"
            else -> "Throw"
        }
        // Fields for the remote, most of them fixed.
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
        // Camera counts as opened after any step.
        val health = JSONObject()
            .put("isOpened", lastFrameAt != 0L)
            .put("isRunning", running && fresh)
            .put("cameras", JSONArray().put(
                JSONObject().put("id", 0).put("isOpened", lastFrameAt != 0L).put("isRunning", fresh)
            ))
        // State and health as a pair.
        return state to health
    }

    // ---------- calibration ----------

    private fun startCalibration() {
        // Stops the game, clears the old review and unlocks the camera; after 1 s the camera is
        // locked, then it searches with the sensor angle when there is one, otherwise waits for a
        // tap.
        stopPlaying()
        // Old review dropped.
        reviewCheck = null
        // Clears the card if built.
        if (::setupCard.isInitialized) Ui.showSetupCheck(setupCard, null)
        // Exposure adapts to the board.
        camera.unlock()
        // CALIBRATING enables taps.
        setMode(Mode.CALIBRATING)
        // Exposure text with a zoom hint.
        statusText.text = "Belichtung wird eingestellt … (Board zu klein? Mit zwei Fingern heranzoomen)"
        // Let the exposure settle on the dartboard, then lock the camera parameters.
        ui.postDelayed({
            // Locks after the 1 s wait.
            camera.lock {
                // Posted to the main thread.
                ui.post {
                    // The user may have left meanwhile.
                    if (mode != Mode.CALIBRATING) return@post
                    // Null without current sensor data.
                    val upDeg = imageUpDeg()
                    // No sensor: tap needed.
                    if (upDeg == null) {
                        // Tap prompt.
                        statusText.text = "Board leer lassen und auf das rote Feld der 20 tippen."
                    } else {
                        // Searching for board and 20.
                        statusText.text = "Suche Board und 20 … (Board leer lassen)"
                        // onCalibration answers.
                        worker.calibrateUp(upDeg)
                    }
                }
            }
        }, 1000L)
    }

    /** Frame tap while calibrating or reviewing: calibrate from the tapped 20. */
    fun onBoardTap(u: Double, v: Double) {
        // Taps outside these modes are ignored.
        if (mode == Mode.CALIBRATING || mode == Mode.REVIEW) {
            // Calibrating text.
            statusText.text = "Kalibriere …"
            // onCalibration answers.
            worker.calibrate(u, v)
        }
    }

    /**
     * Needs a pending calibration; it is stored, READY is set, and the user goes to play and arm
     * if startFlow asked for it, otherwise home.
     */
    private fun acceptCalibration() {
        // Nothing to accept.
        val result = pendingCalibration ?: return
        // Frame size of the calibration.
        val size = result.optJSONArray("image_size")
        // Stores matrix, size and zoom.
        saveCalibration(result, size)
        // Confirmation.
        infoText.text = "Kalibrierung gespeichert."
        // Idle and calibrated.
        setMode(Mode.READY)
        // Came from startFlow.
        if (startAfterCalibration) {
            // Used once.
            startAfterCalibration = false
            // Play screen.
            showScreen(Screen.PLAY)
            // Arms right away.
            armNow()
        } else {
            // Home screen.
            showScreen(Screen.HOME)
        }
    }

    /**
     * Stores matrix, frame size (0 when missing), creation time and current zoom. armNow compares
     * that zoom and size later. The setup verdict is saved, shown and reported when it can be
     * computed.
     */
    private fun saveCalibration(result: JSONObject, size: JSONArray?) {
        // Matrix, frame size and creation time.
        settings.calibration = Settings.Calibration(
            boardToImage = result.getJSONArray("board_to_image"),
            width = size?.optInt(0) ?: 0,
            height = size?.optInt(1) ?: 0,
            createdMs = System.currentTimeMillis(),
        )
        // armNow checks against this zoom.
        settings.calibrationZoom = camera.zoom
        // Null without a matrix.
        evaluateSetup(result)?.let {
            // Stored for tiles and remote.
            settings.setupCheck = it.toJson()
            // Shown if built.
            if (::setupCard.isInitialized) Ui.showSetupCheck(setupCard, it)
            // Reported.
            uploader.note("setup_check", it.toJson())
        }
        // Recorded if recording.
        recorder.note("calibration", result)
    }

    // ---------- play ----------

    private fun armNow() {
        // Arms only with a calibration whose frame size matches the frames and whose zoom matches
        // the camera. On a zoom difference it hands over to finishZoom, which re-measures at the
        // current zoom and, with zoomResume set, arms afterwards when no darts are counted.
        // Failures answer a pending command.
        val cal = settings.calibration
        // Checked and possibly rotated by the sensors.
        val oriented = cal?.let { checkOrientation(it) }
        // No calibration.
        if (cal == null || oriented == null) {
            // Asks for calibration.
            statusText.text = "Bitte zuerst kalibrieren."
            // Fails a pending command.
            finishCommand(false, "NO_CALIBRATION")
            // Done.
            return
        }
        // Current frame size.
        val frame = worker.frameSize()
        // Frames must have the calibrated size.
        if (frame[0] != oriented.width || frame[1] != oriented.height) {
            // Shows both sizes.
            statusText.text = "Kamerabild ${frame[0]}×${frame[1]} passt nicht zur Kalibrierung " +
                "${oriented.width}×${oriented.height} – neu kalibrieren."
            // Fails a pending command.
            finishCommand(false, "CALIBRATION_SIZE_MISMATCH")
            // Done.
            return
        }
        // If the zoom differs from the calibration zoom, restore it first and
        // resume arming afterwards.
        if (abs(settings.calibrationZoom - camera.zoom) > 0.01f) {
            // Re-arm after re-measuring.
            zoomResume = true
            // Re-measures at the current zoom.
            finishZoom()
            // Arming continues in onAutoCalibration.
            return
        }
        // Draws the corrected calibration.
        board.homography = BoardView.homography(oriented.boardToImage)
        // The board must be empty to arm.
        statusText.text = "Starte – Board muss leer sein …"
        // onArmed answers.
        worker.arm(oriented.boardToImage, settings.detection)
    }

    /**
     * Stops tracking, clears the marks, and leaves PLAYING only if it was active, so other modes
     * stay as they are.
     */
    private fun stopPlaying() {
        // Counting stops at once.
        running = false
        // The engine stops tracking.
        worker.disarm()
        // Clears the drawn hits.
        board.setMarks(emptyList())
        // Only PLAYING drops to READY.
        if (mode == Mode.PLAYING) setMode(Mode.READY)
    }

    /**
     * Reports the pending command once and clears it; without one it does nothing.
     */
    private fun finishCommand(ok: Boolean, message: String) {
        // Nothing pending.
        val (id, action) = pendingCommand ?: return
        // Cleared before reporting.
        pendingCommand = null
        // Sent to the cloud.
        cloud.commandResult(id, action, ok, message)
    }

    // ---------- recorder ----------

    private fun toggleRecording() {
        // Stopping detaches the extra surface first and stops the recorder once the camera
        // confirms. Starting prepares a recording surface, attaches it and starts the recorder
        // after the camera confirms; a failed prepare shows the error.
        if (recorder.active) {
            // Camera lets go of the surface first.
            camera.setExtraSurface(null) {
                // Posted to the main thread.
                ui.post {
                    // Then the recorder stops.
                    recorder.stop()
                    // Button label.
                    updateButtons()
                    // Shows the folder.
                    infoText.text = "Aufnahme gespeichert: ${recorder.folder}"
                }
            }
        } else {
            // Recording uses the camera's size.
            val size = camera.size
            // Recording header with the same fields as the report manifest.
            val info = JSONObject()
                .put("format", "vision180-phone-recording-v1")
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("engine_abi", runCatching { JSONObject(NativeEngine.abiInfo()) }.getOrNull()
                    ?: JSONObject.NULL)
                .put("sensor_orientation", camera.sensorOrientation)
                .put("rotation", worker.rotation)
                .put("calibration", settings.calibration?.let {
                    // Saved calibration and its frame size.
                    JSONObject().put("board_to_image", it.boardToImage)
                        .put("width", it.width).put("height", it.height)
                } ?: JSONObject.NULL)
                .put("detection", settings.detection.let {
                    // Detection thresholds.
                    JSONObject()
                        .put("miss_radius_mm", it.missRadiusMm)
                        .put("shaft_min_mm", it.shaftMinMm)
                        .put("miss_requires_strong", it.missRequiresStrong)
                })
            // A failure in prepare is caught here.
            val surface = runCatching { recorder.prepare(size.width, size.height, info) }
            // Failure message and stop.
            surface.exceptionOrNull()?.let {
                // Shows the reason.
                infoText.text = "Aufnahme nicht möglich: ${it.message}"
                // Nothing attached.
                return
            }
            // Starts once the camera has the surface.
            camera.setExtraSurface(surface.getOrThrow()) {
                // Posted to the main thread.
                ui.post {
                    // Recording starts.
                    recorder.start()
                    // Button label.
                    updateButtons()
                    // Shows the folder.
                    infoText.text = "Aufnahme läuft: ${recorder.folder}"
                }
            }
        }
    }

    /**
     * Every dialog wakes a dimmed screen first so it can be seen.
     */
    private fun dialog(): AlertDialog.Builder {
        // Undo dimming.
        if (dimmed) wakeScreen()
        // Dark material alert style.
        return AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
    }

    /**
     * The user name is trimmed and the password is not; both must be non-empty. The password field
     * is cleared right away, and the credentials are kept only for a possible transfer dialog.
     */
    private fun login() {
        // Trimmed.
        val user = loginUser.text.toString().trim()
        // Taken as typed.
        val pass = loginPass.text.toString()
        // Both are required.
        if (user.isEmpty() || pass.isEmpty()) {
            // Asks for both.
            accountText.text = "Benutzername und Passwort eingeben."
            // Done.
            return
        }
        // Only for showTransferDialog.
        lastLogin = user to pass
        // Cleared from the screen.
        loginPass.setText("")
        // Without takeover.
        cloud.login(user, pass, false)
    }

    /**
     * Needs the last credentials; without them no dialog opens.
     */
    private fun showTransferDialog() {
        val (user, pass) = lastLogin ?: return
        // Asks whether to take over.
        dialog()
            .setTitle("Board bereits aktiv")
            .setMessage("Vision180 ist mit diesem Konto schon auf einem anderen Board-Gerät aktiv. Auf dieses Handy übernehmen?")
            .setPositiveButton("Übernehmen") { _, _ ->
                cloud.login(user, pass, true)
                // Dropped after use.
                lastLogin = null
            }
            .setNegativeButton("Abbrechen") { _, _ -> lastLogin = null }
            .show()
    }

    /**
     * Runs the block on the main thread. On another thread it posts the block and waits up to 3 s;
     * exceptions in the block are rethrown to the caller, and a timeout throws an error.
     */
    private fun <T> onUi(block: () -> T): T {
        // Main thread: run directly.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        // Released by the posted block.
        val latch = CountDownLatch(1)
        // Set by the main thread, read after the latch.
        var result: Result<T>? = null
        // Runs on the main thread.
        ui.post {
            // Exceptions are kept, not lost.
            result = runCatching(block)
            // Frees the waiting caller.
            latch.countDown()
        }
        // Timeout becomes an error.
        if (!latch.await(3, TimeUnit.SECONDS)) error("App antwortet nicht")
        // Result or rethrown exception.
        return result!!.getOrThrow()
    }

    /**
     * Snapshot for the browser remote, built on the main thread through onUi because it reads view
     * texts.
     */
    override fun remoteState(): JSONObject = onUi {
        // For the image field.
        val size = worker.frameSize()
        // Mode, texts, darts, round, calibration, drift, zoom, recording and update.
        JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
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
                // Stability from drift.
                val status = SetupCheck.stability(it)
                // Value and level name.
                JSONObject().put("value", status.value).put("level", status.level.name)
            }) ?: JSONObject.NULL)
            .put("homography",
                when (mode) {
                    // No matrix while calibrating.
                    Mode.CALIBRATING -> null
                    // The calibration under review.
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

    /**
     * Runs on the main thread and requires a login. Start works only in READY; unknown names fail.
     * Other actions always answer ok and add the current info text as the message.
     */
    override fun remoteAction(name: String, params: JSONObject): JSONObject = onUi {
        // Logged out: refuse.
        if (!loggedIn()) {
            // Asks to log in on the phone.
            return@onUi JSONObject().put("ok", false)
                .put("message", "Bitte zuerst in der App am Handy anmelden")
        }
        // Most actions count as ok.
        val result = JSONObject().put("ok", true)
        // Known actions.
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
                // NaN when missing.
                val value = params.optDouble("value")
                // A non-finite value is ignored.
                if (value.isFinite()) changeZoom(value.toFloat())
            }
            "tap" -> onBoardTap(params.optDouble("x"), params.optDouble("y"))
            "accept" -> if (mode == Mode.REVIEW) acceptCalibration()
            else -> return@onUi JSONObject().put("ok", false).put("message", "Unbekannte Aktion")
        }
        // Text after the action.
        val message = infoText.text.toString()
        // Added only when not empty.
        if (message.isNotEmpty()) result.put("message", message)
        // Answer.
        result
    }

    /**
     * JPEG preview for the remote, quality 78, only when logged in.
     */
    override fun remoteFrame(width: Int): ByteArray? {
        // Kamerabilder gibt es nur nach der Anmeldung.
        return if (!loggedIn()) null else cameraJpeg(width, 78)
    }

    /** Rendert das aktuelle Kamerabild, auf höchstens [width] Pixel Breite verkleinert, als JPEG. */
    private fun cameraJpeg(width: Int, quality: Int): ByteArray? {
        // Renders the current frame scaled to at most `width` pixels, keeping the aspect ratio and
        // a height of at least 1. Example: frame 1920×1080 and width 640 gives 640×360. The bitmap
        // is always recycled; null means no frame or a failed render.
        val size = worker.frameSize()
        // No frame yet.
        if (size[0] <= 0) return null
        // Never wider than the frame.
        val w = minOf(width, size[0])
        // Height kept in proportion, at least 1.
        val bitmap = Bitmap.createBitmap(w, maxOf(1, size[1] * w / size[0]), Bitmap.Config.ARGB_8888)
        // Stays null on failure.
        var jpeg: ByteArray? = null
        // The bitmap is freed below.
        try {
            // Compress only a good render.
            if (worker.render(bitmap)) {
                // JPEG buffer.
                val out = ByteArrayOutputStream()
                // At the given quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                // The encoded bytes.
                jpeg = out.toByteArray()
            }
        } finally {
            // Always freed.
            bitmap.recycle()
        }
        // Null on failure.
        return jpeg
    }

    /**
     * Writes the round to all score views. The text list shows slots 1 to 3 and then any further
     * darts; the three rows show the last three darts, so with 5 darts they show darts 3, 4 and 5
     * and the last row adds "Wurf 5".
     */
    private fun updateScore() {
        // Darts of this round.
        val darts = tracker.darts
        // Score list.
        scoreText.text = buildString {
            // Round header.
            appendLine("Runde ${tracker.round}")
            // Fixed slots 1 to 3.
            for (n in 1..3) {
                // Dart in this slot, if any.
                val dart = darts.getOrNull(n - 1)
                // A dash for an empty slot.
                appendLine("  $n: ${dart?.let { "${it.label} (${it.points})" } ?: "–"}")
            }
            // Darts beyond three with their numbers.
            for (dart in darts.drop(3)) appendLine("  ${dart.number}: ${dart.label} (${dart.points})")
            // Round total.
            append("Summe ${tracker.total()}")
        }
        // Round caption.
        roundText.text = "RUNDE ${tracker.round}"
        // Die drei Zeilen zeigen die letzten drei Pfeile.
        for (i in 0 until 3) {
            // Row i of the three.
            val row = dartRows[i]
            // Start index 0 up to three darts, later size − 3.
            val dart = darts.getOrNull(max(0, darts.size - 3) + i)
            // Label and points, empty when there is no dart.
            row.set(dart?.label,
                dart?.let { "${it.points} Punkte" + if (i == 2 && darts.size > 3) " · Wurf ${it.number}" else "" } ?: "")
        }
        // Large total.
        totalText.text = tracker.total().toString()

        // Treffer mit Bildkoordinaten auf dem Board markieren; der letzte Pfeil wird hervorgehoben.
        val homography = board.homography
        // No marks without a matrix.
        board.setMarks(homography?.let {
            // One mark per dart.
            darts.mapIndexed { i, dart ->
                if (dart.x.isFinite()) {
                    // Board to image.
                    val at = BoardView.project(it, dart.x, dart.y)
                    // The last dart is highlighted.
                    BoardView.Mark(at[0], at[1], dart.label, i == darts.lastIndex)
                } else null
            }.filterNotNull()
        } ?: emptyList())
    }

    /** Capture the visible window (no screen-capture permission needed), scaled down to at most
     *  1280 px wide, and hand it to the report uploader. */
    private fun uploadScreenshot(reason: String) {
        // Draws the whole window into a bitmap scaled to at most 1280 px wide and sends it with
        // screen and mode; nothing happens before layout.
        val view = window.decorView
        // No size before layout.
        if (view.width <= 0 || view.height <= 0) return
        // A 2400 px wide window gives about 0.533; narrower windows keep 1.0.
        val scale = (1280f / view.width).coerceAtMost(1.0f)
        // Scaled bitmap.
        val bmp = Bitmap.createBitmap((view.width * scale).toInt(), (view.height * scale).toInt(),
            Bitmap.Config.ARGB_8888)
        // Canvas on the bitmap.
        val canvas = Canvas(bmp)
        // Scales the drawing.
        canvas.scale(scale, scale)
        // Draws the window.
        view.draw(canvas)
        // Report named after the screen.
        uploader.note("ui_" + reason,
            JSONObject()
                .put("screen", reason).put("mode", mode.name)
                .put("size", JSONArray().put(view.width).put(view.height))
                .put("density", resources.displayMetrics.density),
            bmp)
    }

    /**
     * Leaving play stops a game; leaving an unfinished calibration restores READY or SETUP. On
     * HOME nothing happens. Any other leave also drops the pending start-after-calibration.
     */
    private fun goBack() {
        // By current screen.
        when (screen) {
            // Leaving the play screen stops a running game; leaving an unfinished calibration
            // falls back to the state of the saved calibration.
            Screen.PLAY -> if (mode == Mode.PLAYING) stopPlaying()
            // Only unfinished calibration.
            Screen.CALIBRATE -> if (mode == Mode.CALIBRATING || mode == Mode.REVIEW) {
                // Back to the saved state.
                setMode(if (settings.calibration != null) Mode.READY else Mode.SETUP)
            }
            // Already home.
            Screen.HOME -> return
            else -> {}
        }
        // Start after calibration cancelled.
        startAfterCalibration = false
        // Home screen.
        showScreen(Screen.HOME)
    }

    @Deprecated("Activity back handling")
    override fun onBackPressed() {
        // Back leaves the app on HOME and while gated.
        if (screen != Screen.HOME && !gate) goBack() else super.onBackPressed()
    }

    // -------------------------------------------------------------------------------------
    // Engine-dependent UI (calibrate / play)
    // -------------------------------------------------------------------------------------
    /** One entry point: calibrate first when no calibration exists or the frame size no longer
     *  fits it, otherwise go straight to the play screen. */
    private fun startFlow() {
        // Frame size is compared only once frames exist, so a missing frame never forces
        // calibration.
        val cal = settings.calibration
        // Current frame size.
        val size = worker.frameSize()
        // Size differs from the calibration.
        val sizeMismatch = cal != null && size[0] > 0 &&
            (cal.width != size[0] || cal.height != size[1])
        // Calibrate first, then play.
        if (cal == null || sizeMismatch) {
            // Accept leads to play.
            startAfterCalibration = true
            // Calibration screen.
            showScreen(Screen.CALIBRATE)
            // Starts calibrating.
            startCalibration()
        } else {
            // Play screen.
            showScreen(Screen.PLAY)
            // Arms unless already playing.
            if (mode != Mode.PLAYING) armNow()
        }
    }

    /**
     * Updates all five tiles and the top bar from current state. It returns early until the tiles,
     * camera, remote, updater and uploader all exist, since setMode and showScreen run while
     * onCreate is still building them.
     */
    private fun refreshTiles() {
        // May run before the views and helpers are set up; skip until they exist.
        if (!this::tileCalibration.isInitialized || !this::camera.isInitialized ||
            !this::remote.isInitialized || !this::updater.isInitialized ||
            !this::uploader.isInitialized) return
        // Saved calibration.
        val cal = settings.calibration
        // Saved setup verdict.
        val setup = SetupCheck.fromJson(settings.setupCheck)
        // Title, colour and detail.
        tileCalibration.set(
            when {
                // Not calibrated.
                cal == null -> "Nicht kalibriert"
                // Verdict title first.
                setup?.title != null -> setup.title
                // Playing.
                mode == Mode.PLAYING -> "Spiel läuft"
                else -> "Bereit"
            },
            when {
                // Amber without calibration.
                cal == null -> Ui.AMBER
                // Colour of the verdict.
                setup != null -> Ui.levelColor(setup.verdict)
                else -> Ui.GREEN
            },
            when {
                // First setup hint when there is one.
                cal != null && setup != null && setup.hints.isNotEmpty() -> setup.hints.first()
                // Calibration prompt.
                cal == null -> "Einmal kalibrieren – die 20 wird automatisch erkannt."
                else -> String.format("Zoom %.1f× · %s", camera.zoom,
                    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(cal.createdMs)))
            }
        )
        // Latest cloud status.
        val c = cloudStatus
        // Title, colour and detail.
        tileCloud.set(
            when {
                // Takeover first.
                c.takenOver -> "Abgemeldet – anderes Gerät"
                // Not logged in.
                !c.authenticated -> "Nicht angemeldet"
                // Game connected.
                c.gameConnected -> "Web-Spiel verbunden"
                // Cloud connected.
                c.connected -> "Cloud verbunden"
                else -> "Verbinde …"
            },
            when {
                // Red on takeover.
                c.takenOver -> Ui.RED
                // Muted when logged out.
                !c.authenticated -> Ui.MUTED
                // Green with a game.
                c.gameConnected -> Ui.GREEN
                // Cyan with the cloud.
                c.connected -> Ui.CYAN
                else -> Ui.AMBER
            },
            when {
                // Takeover advice.
                c.takenOver -> "Konto läuft am Board-PC. Neu anmelden oder anderes Konto nutzen."
                // Name and waiting count.
                c.authenticated -> c.username + if (c.pending > 0) " · ${c.pending} wartend" else ""
                else -> "Unter „Konto“ anmelden"
            }
        )
        (barDot.background as GradientDrawable).setColor(
            if (c.gameConnected) Ui.GREEN else if (c.connected) Ui.CYAN else Ui.MUTED)
        // Name in the top bar.
        barAccount.text = if (c.authenticated) c.username else "Nicht angemeldet"

        // Null without Wi-Fi.
        val url = remote.url()
        // Address, colour and PIN hint.
        tileRemote.set(
            url?.removePrefix("http://") ?: "Kein WLAN",
            if (url != null) Ui.CYAN else Ui.MUTED,
            if (url != null) "PIN ${settings.remotePin} · im Browser öffnen" else "Handy mit dem WLAN verbinden"
        )
        // Role, connection or setup state.
        if (this::tileSecond.isInitialized) tileSecond.set(
            when {
                // Own role.
                settings.secondCamera -> "Dieses Handy ist Zweitkamera"
                // No pair saved.
                !second.configured -> "Nicht eingerichtet"
                // Reachable.
                second.connected -> "Verbunden"
                else -> "Nicht erreichbar"
            },
            if (settings.secondCamera) Ui.CYAN else when {
                // Green when connected.
                second.connected -> Ui.GREEN
                // Amber when set up.
                second.configured -> Ui.AMBER
                else -> Ui.MUTED
            },
            if (settings.secondCamera) // this IS the second camera: show where the main app reaches it
                remote.url()?.let { it.removePrefix("http://") + " · PIN ${settings.remotePin}" } ?: "Kein WLAN"
            else if (!second.configured) "Optional: zweites Handy seitlich – zählt verdeckte Pfeile"
            else secondText
        )
        // Offered version, null without an offer.
        val pending = updater.state.offer?.optString("version")
        // Update first, then diagnostics.
        tileDiagnostics.set(
            when {
                // Update offered.
                pending != null -> "Update $pending verfügbar"
                // Diagnostics on.
                uploader.enabled -> "Diagnose an"
                else -> "Diagnose aus"
            },
            if (pending != null) Ui.RED else if (uploader.enabled) Ui.GREEN else Ui.MUTED,
            if (pending != null) "Unter Einstellungen installieren" else "Version ${BuildConfig.VERSION_NAME}"
        )
    }

    /**
     * Shows the login or logout form by authentication, which can differ from loggedIn(), since
     * that also counts a stored token.
     */
    private fun refreshAccount() {
        // Views may not exist yet.
        if (!this::loginForm.isInitialized) return   // may run before the views are built
        // Confirmed login only.
        val loggedIn = cloudStatus.authenticated
        // Login form when logged out.
        loginForm.visibility = if (loggedIn) View.GONE else View.VISIBLE
        // Logout form when logged in.
        logoutForm.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // Account name or cloud text.
        accountText.text = if (loggedIn) "Angemeldet als ${cloudStatus.username}" else cloudStatus.text
    }

    /** A vertical container. */
    private fun buildColumn(activity: Activity) = LinearLayout(activity).apply {
        // Vertical orientation.
        orientation = LinearLayout.VERTICAL
    }

    /** Scrolling only helps on short screens; filling the viewport makes content fill the height. */
    private fun buildScroll(activity: Activity, content: View) = ScrollView(activity).apply {
        // Content stretches to the viewport height.
        isFillViewport = true
        // The single child.
        addView(content)
    }

    /** Layout params for column children: full width unless weighted, top margin in dp. */
    private fun Activity.buildLp(dp: (Int) -> Int, weight: Float = 0f, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
                              top: Int = 0) =
        LinearLayout.LayoutParams(
            if (weight > 0f) 0 else LinearLayout.LayoutParams.MATCH_PARENT, height, weight
        ).apply { topMargin = dp(top) }

    /** Switch with a note below it, in one column. */
    private fun Activity.buildSwitchRow(
        dp: (Int) -> Int, title: String, note: String, checked: Boolean, onChange: (Boolean) -> Unit
    ): Pair<LinearLayout, Switch> {
        // Switch with red checked and muted unchecked tints; every change goes to onChange.
        val t = Switch(this).apply {
            // Switch title.
            text = title
            // Text size.
            textSize = 15f
            // White text.
            setTextColor(Color.WHITE)
            // App typeface.
            typeface = Ui.text
            // Starting state.
            isChecked = checked
            // Thumb colours.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Ui.RED, Ui.MUTED)
            )
            // Track colours.
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Ui.RED_DARK, Ui.FIELD)
            )
            // Spacing above and below.
            setPadding(0, dp(10), 0, dp(2))
            // Every change, including those set from code.
            setOnCheckedChangeListener { _, value -> onChange(value) }
        }
        // Column.
        val row = buildColumn(this)
        // Full width.
        row.addView(t, buildLp(dp))
        // Note below.
        row.addView(Ui.label(row.context, note, 12f, Ui.MUTED))
        // Row and switch.
        return row to t
    }

    /** Setzt den Schaftabstand einheitlich: gleiche Grenzen, gleiche Anzeige. */
    private fun Activity.setShaft(label: TextView, mm: Double) {
        // Clamped to 0..60, so the ±5 stepper stops at the limits: 58 + 5 gives 60.
        val value = mm.coerceIn(0.0, 60.0)
        // Saved with the rest kept.
        settings.detection = settings.detection.copy(shaftMinMm = value)
        // Whole millimetres.
        label.text = "%.0f mm".format(value)
    }

    /** Card with a caption and the given children. */
    private fun Activity.buildSection(dp: (Int) -> Int, title: String, vararg children: View): LinearLayout =
        Ui.card(this).apply {
            // Caption first, then children 6 dp apart.
            addView(Ui.caption(context, title))
            children.forEach { addView(it, buildLp(dp, top = 6)) }
        }

    /** Single-line input; secret masks it as a password. */
    private fun Activity.buildField(dp: (Int) -> Int, hint: String, secret: Boolean) =
        EditText(this).apply {
            // Placeholder.
            this.hint = hint
            // Muted hint.
            setHintTextColor(Ui.MUTED)
            // White text.
            setTextColor(Color.WHITE)
            // App typeface.
            typeface = Ui.text
            // Text size.
            textSize = 16f
            // One line.
            setSingleLine(true)
            // Password variation hides the text.
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            // Rounded field with border.
            background = Ui.shape(Ui.FIELD, Ui.dp(context, 10f), dp(1), Ui.LINE)
            // Inner padding.
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }

    /** The connect card: switch to second-phone mode, or address, PIN and connect button. */
    private fun secondSection(
        section: (String, Array<View>) -> LinearLayout,
        switchRow: (String, String, Boolean, (Boolean) -> Unit) -> Pair<LinearLayout, Switch>
    ): LinearLayout {
        // Dp converter.
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }

        // Address or PIN field; the PIN takes digits only.
        fun input(hint: String, value: String, pin: Boolean) = EditText(this).apply {
            // Placeholder.
            this.hint = hint
            // Muted hint.
            setHintTextColor(Ui.MUTED)
            // White text.
            setTextColor(Color.WHITE)
            // App typeface.
            typeface = Ui.text
            // Text size.
            textSize = 15f
            // One line.
            setSingleLine(true)
            // Saved value.
            setText(value)
            // Number keyboard for the PIN, URI keyboard for the address.
            inputType = if (pin) InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Rounded field with border.
            background = Ui.shape(Ui.FIELD, Ui.dp(context, 10f), dp(1), Ui.LINE)
            // Inner padding.
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }

        // A new label each build; onSecondState and Connect write to the current one.
        secondStatus = Ui.label(this, secondText, 13f, Ui.SUB)
        // Changing the role saves it and restarts the app.
        val modeRow = switchRow(
            "Dieses Handy ist die Zweitkamera",
            "Ein zweites Handy seitlich am Board erkennt mit und gibt seine Würfe ans Haupthandy – " +
            "verdeckte Pfeile werden so gezählt. Die App startet dafür neu.",
            settings.secondCamera
        ) { value ->
            if (value != settings.secondCamera) {
                // Saved first.
                settings.secondCamera = value
                // Restarts in the new role.
                restartApp()
            }
        }.first
        // As second camera, show the address and PIN to enter on the main phone.
        if (settings.secondCamera) {
            // "kein WLAN" without an address.
            val url = remote.url()?.removePrefix("http://") ?: "kein WLAN"
            // Role switch plus address and PIN.
            return section(
                "Zweites Handy", arrayOf<View>(modeRow,
                Ui.label(this, "Am Haupthandy eintragen:\n" +
                    "Adresse $url\nPIN ${settings.remotePin}\n\n" +
                    "Dann hier kalibrieren und Starten drücken.", 15f, Color.WHITE, true))
            )
        }

        // Address field.
        val address = input("Adresse, z. B. 192.168.1.23:8180", settings.secondAddress, pin = false)
        // PIN field.
        val pin = input("PIN des Zweithandys", settings.secondPin, pin = true)
        // Saves the trimmed address and PIN, reconnects and shows the new state.
        val connect = Ui.button(this, "Verbinden", R.drawable.ic_arrow) {
            // Trimmed address.
            settings.secondAddress = address.text.toString().trim()
            // Trimmed PIN.
            settings.secondPin = pin.text.toString().trim()
            // Reconnects.
            second.configure(settings.secondAddress, settings.secondPin)
            // Depends on whether configure accepted the pair.
            secondText = if (second.configured) "Verbinde …" else "Kein Zweithandy eingetragen"
            // Card label.
            secondStatus.text = secondText
            // Tile.
            refreshTiles()
        }
        // Role switch, hint, fields, button and status.
        return section(
            "Zweites Handy", arrayOf<View>(modeRow,
            Ui.label(this, "Auf dem zweiten Handy „Zweitkamera“ einschalten – dort stehen Adresse und PIN.", 12f, Ui.MUTED),
            address, pin, connect, secondStatus)
        )
    }

    private fun Activity.isPortrait() =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** Lays out the rows stacked in portrait and side by side in landscape. */
    private fun applyOrientation() {
        // Current orientation.
        val portrait = isPortrait()
        // Dp converter.
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }

        // Portrait stacks both children, the first taking more height; landscape puts them
        // side by side with a fixed-width second child.
        fun applySide(orientation: Int, full: Boolean, dp: (Int) -> Int, row: LinearLayout, a: View, b: View) {
            // Stacked or side by side.
            row.orientation = orientation
            // Portrait shares height by weight; landscape shares width.
            a.layoutParams = if (full)
                // The height 0 is shared by weight. With 1.25 against 1, the first child gets
                // about 56% of the height.
                LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.25f).apply { bottomMargin = dp(12) }
            else LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { marginEnd = dp(14) }
            // Portrait: weight 1; landscape: fixed 330 dp.
            b.layoutParams = if (full) LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            else LinearLayout.LayoutParams(dp(330), MATCH_PARENT)
        }
        // Play row.
        applySide(if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, portrait, dp, playRow, playRow.getChildAt(0), playRow.getChildAt(1))
        // Calibration row.
        applySide(if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, portrait, dp, calibrateRow, calibrateRow.getChildAt(0), calibrateRow.getChildAt(1))
        // In landscape the home row's first column gets a bit more room; in portrait every
        // column takes the full width.
        for (row in listOf(homeRow, settingsRow)) {
            // Stacked in portrait.
            row.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // First column.
            row.getChildAt(0).layoutParams = if (portrait)
                // With 1.15 against 1, the home row's first column gets about 53% of the width.
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) else LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, if (row === homeRow) 1.15f else 1f).apply { marginEnd = dp(16) }
            // Second column, with a top margin in portrait.
            row.getChildAt(1).layoutParams = if (portrait)
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
            else LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        // Full width in portrait, 460 dp in landscape.
        accountCard.layoutParams = LinearLayout.LayoutParams(if (portrait) MATCH_PARENT else dp(460), WRAP_CONTENT)
    }

    /** Builds every screen in code; the rows are laid out by [applyOrientation]. */
    private fun buildUi() {
        // Loads shared UI resources before any view is built.
        Ui.init(this)
        // Dp converter.
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }
        // Standard padding.
        val pad = dp(16)
        // The board view beside (landscape) or above (portrait) its side column.
        fun boardRow(view: View, side: View) = LinearLayout(this).apply {
            // Padding around the row.
            setPadding(pad, pad, pad, pad)
            // Board area.
            addView(view)
            // Side column scrolls.
            addView(buildScroll(this@MainActivity, side))
        }
        // − value +
        fun stepper(value: TextView, minus: () -> Unit, plus: () -> Unit) = LinearLayout(this).apply {
            // Centred vertically.
            gravity = Gravity.CENTER_VERTICAL
            // Minus button.
            addView(Ui.button(this@MainActivity, "−", action = minus), LinearLayout.LayoutParams(dp(64), WRAP_CONTENT))
            // Value takes the rest.
            addView(value.apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Plus button.
            addView(Ui.button(this@MainActivity, "+", action = plus), LinearLayout.LayoutParams(dp(64), WRAP_CONTENT))
        }

        // --- Leiste ---
        backButton = Ui.icon(this, R.drawable.ic_back, Color.WHITE, 26).apply {
            // Spacing to the logo.
            setPadding(0, 0, dp(10), 0)
            // Same as the back key.
            setOnClickListener { goBack() }
        }
        // Screen title.
        barTitle = Ui.title(this, "", 18f)
        // Round dot.
        barDot = View(this).apply { background = Ui.shape(Ui.MUTED, Ui.dp(context, 5f)) }
        // Tapping opens the account.
        barAccount = Ui.label(this, "Nicht angemeldet", 13f, Ui.SUB).apply {
            // Account screen.
            setOnClickListener { showScreen(Screen.ACCOUNT) }
        }
        // Top bar: back, logo, title, dot, account.
        val bar = LinearLayout(this).apply {
            // Horizontal bar.
            orientation = LinearLayout.HORIZONTAL
            // Centred vertically.
            gravity = Gravity.CENTER_VERTICAL
            // Bar colour.
            setBackgroundColor(Ui.BAR)
            // Bar padding.
            setPadding(pad, dp(10), pad, dp(10))
            // Back button.
            addView(backButton)
            // Logo.
            addView(Ui.icon(this@MainActivity, R.drawable.logo_neon, Ui.RED, 28), LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(10) })
            // Title takes the free space.
            addView(barTitle, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Status dot.
            addView(barDot, LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(8) })
            // Account name.
            addView(barAccount)
        }

        // --- Start ---
        tileCalibration = Ui.Tile(this, "Kalibrierung")
        // Cloud tile.
        tileCloud = Ui.Tile(this, "Cloud")
        // Remote tile.
        tileRemote = Ui.Tile(this, "Fernbedienung")
        // Second-phone tile.
        tileSecond = Ui.Tile(this, "Zweites Handy")
        // Diagnostics tile.
        tileDiagnostics = Ui.Tile(this, "Diagnose / Update")
        // Tiles 10 dp apart.
        val tiles = buildColumn(this).apply {
            listOf(tileCalibration, tileCloud, tileRemote, tileSecond, tileDiagnostics)
                .forEachIndexed { i, tile -> addView(tile.view, buildLp(dp, top = if (i == 0) 0 else 10)) }
        }
        // Calibrates first or arms.
        playButton = Ui.button(this, "Spielen", R.drawable.ic_target, Ui.Kind.PRIMARY) { startFlow() }
        // Always recalibrates.
        calibrateButton = Ui.button(this, "Kalibrieren", R.drawable.ic_calibrate) {
            // Calibration screen.
            showScreen(Screen.CALIBRATE)
            startCalibration()
        }
        // Account screen.
        accountButton = Ui.button(this, "Konto", R.drawable.ic_profile) { showScreen(Screen.ACCOUNT) }
        // Action buttons.
        val actions = buildColumn(this).apply {
            // Play button.
            addView(playButton, buildLp(dp))
            // Calibrate button.
            addView(calibrateButton, buildLp(dp, top = 10))
            // Settings.
            addView(Ui.button(this@MainActivity, "Einstellungen", R.drawable.ic_settings) { showScreen(Screen.SETTINGS) }, buildLp(dp, top = 10))
            // Account button.
            addView(accountButton, buildLp(dp, top = 10))
        }
        // Tiles and actions.
        homeRow = LinearLayout(this).apply { addView(tiles); addView(actions) }
        // Scrollable home.
        screens[Screen.HOME] = buildScroll(this, homeRow.apply { setPadding(pad, pad, pad, pad) })

        // --- Spielen ---
        board = BoardView(this)
        // A pinch factor multiplies the current zoom.
        board.onPinch = { f -> changeZoom(camera.zoom * f) }
        // Board area.
        playView = Ui.frame(this)
        // Status line.
        statusText = Ui.label(this, "", 16f, Color.WHITE, true)
        // Info line.
        infoText = Ui.label(this, "", 13f, Ui.SUB)
        // Round caption.
        roundText = Ui.caption(this, "Runde 1")
        // Rows numbered 1 to 3.
        repeat(3) { dartRows.add(Ui.DartRow(this, it + 1)) }
        // Large total.
        totalText = Ui.title(this, "0", 34f)
        // Score list.
        scoreText = Ui.label(this, "", 12f, Ui.MUTED)
        // Setup and stability.
        steadyText = Ui.label(this, "", 12f, Ui.MUTED)
        // Start button.
        startButton = Ui.button(this, "Start", R.drawable.ic_start, Ui.Kind.PRIMARY) { armNow() }
        // Record button.
        recordButton = Ui.button(this, "Aufnahme", R.drawable.ic_reset) { toggleRecording() }
        // Saved zoom.
        zoomText = Ui.label(this, "Zoom %.1f×".format(settings.zoom), 14f, Ui.SUB)
        // Steps of 0.5.
        zoomRow = stepper(zoomText, { changeZoom(camera.zoom - 0.5f) }, { changeZoom(camera.zoom + 0.5f) })
        // Play column.
        playSide = buildColumn(this).apply {
            // Caption.
            addView(roundText)
            // Three rows.
            dartRows.forEach { addView(it.view, buildLp(dp, top = 8)) }
            // Total caption.
            addView(Ui.caption(this@MainActivity, "Summe"), buildLp(dp, top = 12))
            // Total.
            addView(totalText)
            // Score list.
            addView(scoreText, buildLp(dp, top = 6))
            // Stability.
            addView(steadyText, buildLp(dp, top = 6))
            // Start and Stop side by side.
            addView(LinearLayout(this@MainActivity).apply {
                // Start.
                addView(startButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
                // Stop.
                addView(Ui.button(this@MainActivity, "Stop", R.drawable.ic_stop) { stopPlaying() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }, buildLp(dp, top = 12))
            // Record.
            addView(recordButton, buildLp(dp, top = 8))
            // Zoom stepper.
            addView(zoomRow, buildLp(dp, top = 8))
        }
        // Board and column.
        playRow = boardRow(playView, playSide)
        // Play screen.
        screens[Screen.PLAY] = playRow

        // --- Kalibrieren ---
        calibrateView = Ui.frame(this)
        // Hidden until a check is shown.
        setupCard = Ui.card(this).apply { visibility = View.GONE }
        // Accepts the reviewed calibration.
        acceptButton = Ui.button(this, "Übernehmen", R.drawable.ic_calibrate, Ui.Kind.PRIMARY) { acceptCalibration() }
        // Calibration column.
        calibrateSide = buildColumn(this).apply {
            // Setup card.
            addView(setupCard, buildLp(dp, top = 12))
            // Accept button.
            addView(acceptButton, buildLp(dp, top = 12))
        }
        // Board and column.
        calibrateRow = boardRow(calibrateView, calibrateSide)
        // Calibration screen.
        screens[Screen.CALIBRATE] = calibrateRow

        // --- Einstellungen ---
        remoteText = Ui.label(this, "", 15f, Color.WHITE, true)
        // Diagnostics counters.
        diagnosticsText = Ui.label(this, "", 12f, Ui.MUTED)
        // Saved at once.
        val (darkRow, _) = buildSwitchRow(dp, "Beim Spielen abdunkeln",
            "Nach 20 s ohne Berührung wird der Bildschirm dunkel; Tippen weckt ihn.",
            settings.darkWhilePlaying) { settings.darkWhilePlaying = it }
        // Calls setDiagnostics only when the value differs from the uploader, so switch changes
        // made in code do not call back.
        val (diagnosticsRow, diagnosticsSwitch) = buildSwitchRow(dp, "Diagnose-Berichte senden",
            "Bilder und Erkennungsdaten helfen, die Erkennung zu verbessern.",
            settings.diagnosticsUpload) { on -> if (on != uploader.enabled) setDiagnostics(on, "am Handy") }
        // Kept for setDiagnostics.
        diagnosticsButton = diagnosticsSwitch
        // Shaft label.
        val shaftText = Ui.label(this, "", 15f, Color.WHITE, true)
        // Clamped start value.
        setShaft(shaftText, settings.detection.shaftMinMm)
        // ±5 steps.
        val shaftRow = stepper(shaftText, { setShaft(shaftText, settings.detection.shaftMinMm - 5) },
            { setShaft(shaftText, settings.detection.shaftMinMm + 5) })
        // Version text.
        updateText = Ui.label(this, "Installiert: ${BuildConfig.VERSION_NAME}", 13f, Ui.SUB)
        // Hidden until an offer.
        updateButton = Ui.button(this, "Update installieren", R.drawable.ic_arrow, Ui.Kind.PRIMARY) { startUpdate() }
            .apply { visibility = View.GONE }
        // Filled by fillSecond.
        secondHolder = buildColumn(this)
        // Without the web remote (second-phone mode needs its address) the card is built when the
        // settings open.
        if (!settings.secondCamera) fillSecond()
        // Two columns of sections.
        settingsRow = LinearLayout(this).apply {
            // Left column.
            addView(buildColumn(this@MainActivity).apply {
                // Remote.
                addView(buildSection(dp, "Fernbedienung (Browser im WLAN)", remoteText))
                // Display.
                addView(buildSection(dp, "Anzeige", darkRow), buildLp(dp, top = 12))
                // Diagnostics.
                addView(buildSection(dp, "Diagnose", diagnosticsRow, diagnosticsText), buildLp(dp, top = 12))
                // Shaft distance.
                addView(buildSection(dp, "Mindestabstand Schaft", shaftRow), buildLp(dp, top = 12))
            })
            // Right column.
            addView(buildColumn(this@MainActivity).apply {
                // Second phone.
                addView(secondHolder)
                // Update.
                addView(buildSection(dp, "Update", updateText, updateButton), buildLp(dp, top = 12))
                // Legal.
                addView(buildSection(dp, "Rechtliches", legalLinks()), buildLp(dp, top = 12))
            })
        }
        // Scrollable settings.
        screens[Screen.SETTINGS] = buildScroll(this, settingsRow.apply { setPadding(pad, pad, pad, pad) })

        // --- Konto ---
        accountText = Ui.label(this, "", 14f, Ui.SUB)
        // Cloud text.
        cloudText = Ui.label(this, "", 13f, Ui.MUTED)
        // Saved user name.
        loginUser = buildField(dp, "Benutzername", false).apply { setText(settings.username) }
        // Password field.
        loginPass = buildField(dp, "Passwort", true)
        // Login form.
        loginForm = buildColumn(this).apply {
            // User name.
            addView(loginUser, buildLp(dp, top = 10))
            // Password.
            addView(loginPass, buildLp(dp, top = 10))
            // Login button.
            addView(Ui.button(this@MainActivity, "Anmelden", R.drawable.ic_arrow, Ui.Kind.PRIMARY) { login() }, buildLp(dp, top = 12))
        }
        // Logout form.
        logoutForm = buildColumn(this).apply {
            // Note.
            addView(Ui.label(this@MainActivity, "Würfe gehen in das Web-Spiel dieses Kontos.", 13f, Ui.MUTED))
            // Logs out.
            addView(Ui.button(this@MainActivity, "Abmelden", R.drawable.ic_profile) { cloud.logout() }, buildLp(dp, top = 12))
        }
        // Account card.
        accountCard = Ui.card(this).apply {
            // Title.
            addView(Ui.title(context, "Konto"))
            // Account text.
            addView(accountText, buildLp(dp, top = 8))
            // Login form.
            addView(loginForm)
            // Logout form.
            addView(logoutForm)
            // Cloud text.
            addView(cloudText, buildLp(dp, top = 14))
            // Legal rows.
            addView(legalLinks(), buildLp(dp, top = 14))
        }
        // Centred account screen.
        screens[Screen.ACCOUNT] = buildScroll(this, buildColumn(this).apply {
            // Centred.
            gravity = Gravity.CENTER_HORIZONTAL
            // Padding.
            setPadding(pad, pad, pad, pad)
            // Card.
            addView(accountCard)
        })
        // Forms from the default status.
        refreshAccount()

        // --- Dimm-Tuch ---
        dimText = Ui.label(this, "Spiel läuft – tippen zum Aufwecken", 16f, Ui.MUTED)
        // Black layer, hidden until dimScreen.
        dimOverlay = FrameLayout(this).apply {
            // Black.
            setBackgroundColor(Color.BLACK)
            // Hidden.
            visibility = View.GONE
            // Centred hint.
            addView(dimText, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }

        // Screen holder.
        content = Ui.frame(this)
        // Root: column with bar and content, overlay on top.
        setContentView(FrameLayout(this).apply {
            // Background colour.
            setBackgroundColor(Ui.BG)
            // Column.
            addView(buildColumn(this@MainActivity).apply {
                // Bar.
                addView(bar)
                // Content takes the rest.
                addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            })
            // Overlay added last, so it lies above everything.
            addView(dimOverlay)
        })
        // Rows need an orientation before they are shown.
        applyOrientation()
        // Home, or the account gate when logged out.
        showScreen(Screen.HOME)
        // Status text and buttons.
        setMode(Mode.STARTING)
    }

    /** (Re)builds the second-phone card, so it shows the current address, PIN and role. */
    private fun fillSecond() {
        // Dp converter.
        val dp = { value: Int -> Ui.dp(this, value.toFloat()).toInt() }
        // Old card removed.
        secondHolder.removeAllViews()
        // New card built with the current values.
        secondHolder.addView(secondSection({ title, children -> buildSection(dp, title, *children) },
            { title, note, checked, change -> buildSwitchRow(dp, title, note, checked, change) }))
    }

    /**
     * Only place that sets `mode`; it always replaces the status text, which is why callers set
     * their own text after calling it.
     */
    private fun setMode(m: Mode) {
        // New mode.
        mode = m
        // Default text.
        statusText.text = when (m) {
            // Camera starting.
            Mode.STARTING -> "Kamera startet …"
            // Not calibrated.
            Mode.SETUP -> "Noch nicht kalibriert – „Kalibrieren“ tippen."
            // Tap prompt.
            Mode.CALIBRATING -> "Board leer lassen und auf das rote Feld der 20 tippen."
            // Review.
            Mode.REVIEW -> "Kalibrierung prüfen."
            // Calibrated.
            Mode.READY -> "Kalibriert – „Start“ tippen."
            // Ready.
            Mode.PLAYING -> "Bereit – werfen!"
        }
        // Buttons follow the mode.
        updateButtons()
        // Dims after 20 s while playing; any other mode lifts the dimming.
        wakeScreen()
        // Tiles follow the mode.
        refreshTiles()
    }

    /**
     * Logged out, any wanted screen becomes ACCOUNT. The shared board view, status line and info
     * line are taken out of their old parents and put into the play or calibration screen, because
     * a view can have only one parent.
     */
    private fun showScreen(wanted: Screen) {
        // Logged out, the account screen is a gate in front of every other screen.
        gate = !loggedIn()
        // Gate wins.
        val s = if (gate) Screen.ACCOUNT else wanted
        // Actual screen.
        screen = s
        // The one BoardView, status and info line move to the screen that shows them.
        for (view in listOf(board, statusText, infoText)) (view.parent as? ViewGroup)?.removeView(view)
        // Side column of the target.
        val side = when (s) {
            // Board into the play area.
            Screen.PLAY -> playSide.also { playView.addView(board) }
            // Board into the calibration area.
            Screen.CALIBRATE -> calibrateSide.also { calibrateView.addView(board) }
            else -> null
        }
        // Status at the top.
        side?.addView(statusText, 0)
        // Info below it.
        side?.addView(infoText, 1)
        // Settings always show a rebuilt second-phone card.
        if (s == Screen.SETTINGS) fillSecond()
        // Old screen out.
        content.removeAllViews()
        // New screen in.
        content.addView(screens.getValue(s))
        // Bar title.
        barTitle.text = s.title
        // No back on HOME or while gated.
        backButton.visibility = if (s == Screen.HOME || gate) View.GONE else View.VISIBLE
        // Tiles.
        refreshTiles()
        // Screenshot after layout.
        if (::uploader.isInitialized && uploader.enabled) content.post { uploadScreenshot(s.name.lowercase()) }
    }

    /**
     * Enables buttons by mode and camera state; disabled ones are dimmed to 40 %.
     */
    private fun updateButtons() {
        // Enabled and faded together.
        fun View.enable(on: Boolean) { isEnabled = on; alpha = if (on) 1f else 0.4f }
        // Start in READY.
        startButton.enable(mode == Mode.READY)
        // Accept in REVIEW.
        acceptButton.enable(mode == Mode.REVIEW)
        // Record after camera start.
        recordButton.enable(cameraStarted)
        // Label by recording state.
        Ui.setText(recordButton, if (recorder.active) "Aufnahme beenden" else "Aufnahme")
    }

    /** Mean shift in px that the drift homography gives the double ring's points; null without drift. */
    private fun driftPx(): Double? {
        // Takes 20 board points on radius 170 through the calibration, applies the drift matrix to
        // each image point and averages the moved distance. Example: a drift of a pure 2 px shift
        // gives 2.0.
        val d = drift ?: return null
        // No calibration drawn: null.
        val h = board.homography ?: return null
        // 20 points, 18° apart.
        return (0 until 20).map { i ->
            val a = Math.toRadians(i * 18.0)
            // Board to image.
            val p = BoardView.project(h, 170 * cos(a), 170 * sin(a))
            // Image to drifted image.
            val q = BoardView.project(d, p[0], p[1])
            // Distance moved.
            Math.hypot(q[0] - p[0], q[1] - p[1])
        }.average()
    }

    private fun evaluateSetup(result: JSONObject): SetupCheck.Result? {
        // Null without a matrix.
        val b2i = result.optJSONArray("board_to_image") ?: return null
        // Calibration frame size.
        val size = result.optJSONArray("image_size")
        // Fallback frame size.
        val frame = worker.frameSize()
        // Uses the result's size, else the current frame size, plus zoom, sensor angle and
        // exposure.
        return SetupCheck.evaluate(result, BoardView.homography(b2i),
            size?.optInt(0) ?: frame[0], size?.optInt(1) ?: frame[1],
            camera.zoom, camera.zoomRange.endInclusive, imageUpDeg(), camera.exposureValues())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Standard handling first.
        super.onConfigurationChanged(newConfig)
        // Solange die UI noch nicht aufgebaut ist, gibt es nichts anzupassen.
        if (!::homeRow.isInitialized) return
        // Rows follow the new orientation.
        applyOrientation()
        // Rotation is updated on the worker thread.
        if (::camera.isInitialized && ::worker.isInitialized) worker.handler.post {
            // New upright rotation.
            worker.rotation = CameraController.uprightRotation(
                camera.sensorOrientation, windowManager.defaultDisplay.rotation
            )
        }
        // Tiles.
        refreshTiles()
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    /**
     * Static text helpers for engine codes.
     */
    companion object {

        /** Übersetzt einen Engine-Status samt Grund in eine Anzeige-Meldung. */
        fun describe(status: String, reason: String): String = when (status) {
            "READY" -> "Bereit – werfen!"
            "WAIT" -> when (reason) {
                "LARGE_INTERACTION_OR_LIGHTING" -> "Hand/Lichtwechsel – warte …"
                "HIDDEN_DART_PENDING" -> "Verdeckter Pfeil – Hand aus dem Bild, er wird gesucht …"
                else -> "Warte …"
            }
            "DART_CANDIDATE" -> when (reason) {
                "REVEALED_AFTER_PARTIAL_TAKEOUT" -> "Verdeckter Pfeil nachgezählt"
                else -> "Treffer erkannt"
            }
            "BOUNCER_CANDIDATE" -> when (reason) {
                "OUTSIDE_MISS_LIMIT" -> "Außerhalb der Zählgrenze"
                else -> "Kein neuer Pfeil (Bouncer?)"
            }
            "DART_REMOVED" -> "Pfeil herausgefallen"
            "EMPTY_RESET" -> "Board leer – nächster Spieler"
            "ROUND_FULL" -> "3 Pfeile – bitte ziehen"
            "EMPTY_PENDING" -> "Board wird als leer bestätigt …"
            "POSITION_UNRESOLVED" -> when (reason) {
                "NO_DART_SHAFT" -> "Kein Pfeil erkannt (kein Schaft)"
                "NEAR_EXISTING_POINT" -> "Gleiche Stelle wie ein vorhandener Pfeil"
                "SINGLE_VIEW_NEEDS_FRESH_CONFIRMATION" -> "Treffer wird bestätigt …"
                else -> "Position unklar ($reason)"
            }
            "REMOVAL_PENDING" -> "Pfeil verschwunden? Wird geprüft …"
            "CALIBRATION_REJECTED" -> {
                // Moved or blocked camera.
                if (reason == "CAMERA_MOVED_OR_VIEW_OBSCURED") "Kamera bewegt oder verdeckt – neu kalibrieren!"
                else "Kalibrierung passt nicht ($reason)"
            }
            else -> status
        }

        /** Übersetzt einen Kalibrier-Fehlercode in eine klare Anleitung. */
        fun describeCalibrationError(error: String): String = when {
            // Prefix checks still match codes with details appended after them.
            error.startsWith("NO_CAMERA_FRAME") -> "Noch kein Kamerabild."
            // Tap outside the board.
            error.startsWith("CLICK_OUTSIDE_BOARD") -> "Der Tipp lag außerhalb des Boards."
            // Tap outside sector 20.
            error.startsWith("CLICK_NOT_INSIDE_SECTOR_20") ->
                "Der Tipp lag nicht in einem Sektor – genau in das Feld der 20 tippen."
            // Quality too low; the code is shown too.
            error.startsWith("CALIBRATION_QUALITY_BELOW_THRESHOLD") ->
                "Board nicht genau genug erkannt. Licht verbessern, Board ganz ins Bild, Handy ruhig. ($error)"
            else -> "Board nicht gefunden: $error"
        }
    }

}

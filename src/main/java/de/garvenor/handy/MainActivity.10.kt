package de.garvenor.handy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var worker: EngineWorker
    private var cloudStatus = Cloud.Status()

    private lateinit var camera: CameraController
    private lateinit var remote: WebRemote
    private lateinit var second: SecondCamera
    private lateinit var updater: Updater
    private lateinit var uploader: ReportUploader

    private lateinit var accountText: TextView
    private lateinit var barAccount: TextView
    private lateinit var barDot: View
    private lateinit var loginForm: LinearLayout
    private lateinit var logoutForm: LinearLayout
    private lateinit var tileCalibration: Ui.Tile
    private lateinit var tileCloud: Ui.Tile
    private lateinit var tileDiagnostics: Ui.Tile
    private lateinit var tileRemote: Ui.Tile
    private lateinit var tileSecond: Ui.Tile

    private var gate = false
    private var startAfterCalibration = false
    private var secondText = ""

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    // Navigation: the start screen offers the big functions, every function has its own full
    // screen.
    private enum class Screen(val title: String) {
        HOME(""), PLAY("Spielen"), CALIBRATE("Kalibrieren"),
        SETTINGS("Einstellungen"), ACCOUNT("Konto")
    }
    private var mode = Mode.STARTING
    private var screen = Screen.HOME

    /** Capture the visible window (no screen-capture permission needed), scaled down to at most
     *  1280 px wide, and hand it to the report uploader. */
    private fun uploadScreenshot(reason: String) {
        val view = window.decorView
        // Before the first layout the window has zero size, and a bitmap cannot be created with a
        // zero dimension, so nothing is sent.
        if (view.width <= 0 || view.height <= 0) return
        // Scale is capped at 1.0, so narrow windows are never enlarged; a 2560 px wide window gets
        // 0.5 and a 1280 px wide bitmap, while a 1080 px one stays at 1080.
        val scale = (1280f / view.width).coerceAtMost(1.0f)
        val bmp = Bitmap.createBitmap((view.width * scale).toInt(), (view.height * scale).toInt(),
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The view keeps drawing in its own full-size coordinates; the canvas shrinks that output
        // to fit the smaller bitmap.
        canvas.scale(scale, scale)
        view.draw(canvas)
        uploader.note("ui_" + reason,
            JSONObject()
                .put("screen", reason).put("mode", mode.name)
                .put("size", JSONArray().put(view.width).put(view.height))
                .put("density", resources.displayMetrics.density),
            bmp)
    }

    private fun goBack() {
        when (screen) {
            // Leaving the play screen stops a running game; leaving an unfinished calibration
            // falls back to the state of the saved calibration.
            Screen.PLAY -> if (mode == Mode.PLAYING) stopPlaying()
            Screen.CALIBRATE -> if (mode == Mode.CALIBRATING || mode == Mode.REVIEW) {
                setMode(if (settings.calibration != null) Mode.READY else Mode.SETUP)
            }
            // On the home screen nothing changes, and the pending start flag is kept.
            Screen.HOME -> return
            else -> {}
        }
        startAfterCalibration = false
        showScreen(Screen.HOME)
    }

    @Deprecated("Activity back handling")
    override fun onBackPressed() {
        // While gate is set, back always goes to the system, even from an inner screen.
        if (screen != Screen.HOME && !gate) goBack() else super.onBackPressed()
    }

    // -------------------------------------------------------------------------------------
    // Engine-dependent UI (calibrate / play)
    // -------------------------------------------------------------------------------------
    /** One entry point: calibrate first when no calibration exists or the frame size no longer
     *  fits it, otherwise go straight to the play screen. */
    private fun startFlow() {
        val cal = settings.calibration
        val size = worker.frameSize()
        // A frame size of 0 means the size is not known yet; that alone never forces a
        // recalibration.
        val sizeMismatch = cal != null && size[0] > 0 &&
            (cal.width != size[0] || cal.height != size[1])
        if (cal == null || sizeMismatch) {
            // Remembered so that a finished calibration can continue into play; goBack clears it.
            startAfterCalibration = true
            showScreen(Screen.CALIBRATE)
            startCalibration()
        } else {
            showScreen(Screen.PLAY)
            // A game that is already running is not armed again when the play screen is reopened.
            if (mode != Mode.PLAYING) armNow()
        }
    }

    private fun refreshTiles() {
        // May run before the views and helpers are set up; skip until they exist.
        if (!this::tileCalibration.isInitialized || !this::camera.isInitialized ||
            !this::remote.isInitialized || !this::updater.isInitialized ||
            !this::uploader.isInitialized) return
        val app = settings
        val cal = app.calibration
        val r = SetupCheck.fromJson(app.setupCheck)
        tileCalibration.set(
            when {
                cal == null -> "Nicht kalibriert"
                // When a setup-check result exists, its title takes precedence over the playing
                // state.
                r?.title != null -> r.title
                mode == Mode.PLAYING -> "Spiel läuft"
                else -> "Bereit"
            },
            when {
                cal == null -> Ui.AMBER
                r != null -> Ui.levelColor(r.verdict)
                else -> Ui.GREEN
            },
            when {
                // Hints are shown only when a calibration exists; otherwise the calibration prompt
                // wins.
                cal != null && r != null && r.hints.isNotEmpty() -> r.hints.first()
                cal == null -> "Einmal kalibrieren – die 20 wird automatisch erkannt."
                else -> String.format("Zoom %.1f× · %s", camera.zoom,
                    SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(cal.savedAt)))
            }
        )
        val c = cloudStatus
        tileCloud.set(
            when {
                c.takenOver -> "Abgemeldet – anderes Gerät"
                !c.authenticated -> "Nicht angemeldet"
                c.gameConnected -> "Web-Spiel verbunden"
                c.connected -> "Cloud verbunden"
                else -> "Verbinde …"
            },
            when {
                c.takenOver -> Ui.RED
                !c.authenticated -> Ui.MUTED
                c.gameConnected -> Ui.GREEN
                c.connected -> Ui.CYAN
                else -> Ui.AMBER
            },
            when {
                c.takenOver -> "Konto läuft am Board-PC. Neu anmelden oder anderes Konto nutzen."
                // The waiting count is appended only when it is above zero.
                c.authenticated -> c.username + if (c.pending > 0) " · ${c.pending} wartend" else ""
                else -> "Unter „Konto“ anmelden"
            }
        )
        (barDot.background as GradientDrawable).setColor(
            if (c.gameConnected) Ui.GREEN else if (c.connected) Ui.CYAN else Ui.MUTED)
        barAccount.text = if (c.authenticated) c.username else "Nicht angemeldet"

        val url = remote.url()
        tileRemote.set(
            url?.removePrefix("http://") ?: "Kein WLAN",
            if (url != null) Ui.CYAN else Ui.MUTED,
            if (url != null) "PIN ${app.remotePin} · im Browser öffnen" else "Handy mit dem WLAN verbinden"
        )
        // This tile is checked on its own because the guard above does not cover it.
        if (this::tileSecond.isInitialized) tileSecond.set(
            when {
                app.secondCamera -> "Dieses Handy ist Zweitkamera"
                !second.configured -> "Nicht eingerichtet"
                second.connected -> "Verbunden"
                else -> "Nicht erreichbar"
            },
            if (app.secondCamera) Ui.CYAN else when {
                second.connected -> Ui.GREEN
                second.configured -> Ui.AMBER
                else -> Ui.MUTED
            },
            if (app.secondCamera) // this IS the second camera: show where the main app reaches it
                remote.url()?.let { it.removePrefix("http://") + " · PIN ${app.remotePin}" } ?: "Kein WLAN"
            else if (!second.configured) "Optional: zweites Handy seitlich – zählt verdeckte Pfeile"
            else secondText
        )
        // pending is null only when there is no offer.
        val pending = updater.state.offer?.optString("version")
        tileDiagnostics.set(
            when {
                pending != null -> "Update $pending verfügbar"
                uploader.enabled -> "Diagnose an"
                else -> "Diagnose aus"
            },
            if (pending != null) Ui.RED else if (uploader.enabled) Ui.GREEN else Ui.MUTED,
            if (pending != null) "Unter Einstellungen installieren" else "Version 0.1.21"
        )
    }

    private fun refreshAccount() {
        if (!this::loginForm.isInitialized) return   // may run before the views are built
        val loggedIn = cloudStatus.authenticated
        loginForm.visibility = if (loggedIn) View.GONE else View.VISIBLE
        logoutForm.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // When logged out, the cloud status text is shown in place of the user name.
        accountText.text = if (loggedIn) "Angemeldet als ${cloudStatus.username}" else cloudStatus.text
    }

}

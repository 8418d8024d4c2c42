package de.garvenor.handy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sin

// This file shows part 3 of the MainActivity class. It covers the screen dimming and wake-up, the heat and
// thermal status handling, the rate control, the camera start with its permission check, the legal links,
// the diagnostics consent dialog, and the session report. Members used here and declared in other parts:
//   private fun battery(): JSONObject
//   private fun setDiagnostics(on: Boolean, source: String)
//   private fun dialog(): AlertDialog.Builder
//   private fun setMode(m: Mode)
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var camera: CameraController
    private lateinit var worker: EngineWorker
    private lateinit var uploader: ReportUploader

    private lateinit var infoText: TextView

    private var mode = Mode.STARTING
    private var cloudStatus = Cloud.Status()
    private var cameraStarted = false

    @Volatile private var running = false
    @Volatile private var hot = false
    private var calmSince = 0L

    private lateinit var dimOverlay: FrameLayout
    private val dimRunnable = Runnable { dimScreen() }
    private var dimmed = false

    /** Erkennungs-Drossel nachziehen. */
    private fun updateRate(step: JSONObject) {
        val gate = step.optJSONObject("gate")?.optString("phase").orEmpty()
        val result = step.optJSONObject("result")
        // A missing result still counts as settled, and a missing "unchanged" flag defaults to
        // true.
        val settled = running && gate == "STABLE" &&
            (result == null || (result.optString("status") in setOf("READY", "ROUND_FULL") &&
                result.optBoolean("unchanged", true)))
        val now = SystemClock.elapsedRealtime()
        // A calmSince of 0 means "not calm"; the first settled step stores the start time, and any
        // unsettled step resets it.
        if (!settled) calmSince = 0L else if (calmSince == 0L) calmSince = now
        val calibrating = mode == Mode.CALIBRATING || mode == Mode.REVIEW
        // Nie beim Kalibrieren drosseln; sonst bei Wärme, im Leerlauf oder nach ruhigen Sekunden.
        val throttle = !calibrating && (hot || !running || (calmSince != 0L && now - calmSince >= 3000L))
        worker.setReducedRate(throttle)
    }

    /** Wärme beobachten: wird das Handy heiß, spart die App Rechenleistung – mit Hinweis. */
    private fun watchHeat() {
        // addThermalStatusListener needs API 29; older devices never set hot, so heat never
        // throttles there.
        if (Build.VERSION.SDK_INT < 29) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // mainExecutor runs the callback on the main thread, so infoText can be set directly.
        pm.addThermalStatusListener(mainExecutor) { status ->
            val wasHot = hot
            // hot means SEVERE or above; MODERATE only shows a hint and does not throttle.
            hot = status >= PowerManager.THERMAL_STATUS_SEVERE
            if (status >= PowerManager.THERMAL_STATUS_MODERATE) {
                infoText.text = if (hot) "Handy ist sehr warm – die App spart jetzt Rechenleistung. " +
                    "Hülle abnehmen, nicht in die Sonne, kein Schnell-Ladegerät."
                else "Handy wird warm – Hülle abnehmen und nicht in die Sonne stellen hilft."
            } else if (wasHot) {
                infoText.text = "Temperatur wieder normal."
            }
            // The listener can fire before uploader is assigned, so initialization is checked
            // first.
            if (::uploader.isInitialized && uploader.enabled) uploader.note(
                "thermal", JSONObject().put("status", status).put("battery", battery()))
        }
    }

    private fun boardFill(b2i: JSONArray): String {
        val h = BoardView.homography(b2i)
        // Samples 36 points every 10° on a circle of radius 170 in board coordinates and keeps
        // their projected image y.
        val ys = (0 until 36).map { i ->
            val a = Math.PI * i / 18
            val r = 170.0
            BoardView.project(h, r * cos(a), r * sin(a))[1]
        }
        val fh = worker.frameSize()[1]
        // Without a known frame height no percentage can be computed, so no text is shown.
        if (fh <= 0) return ""
        // Vertical spread of the circle as a share of frame height, e.g. a 540 px spread in a 1080
        // px frame gives 50, which triggers the zoom-in hint unless zoom is already at its
        // maximum.
        val pct = ((ys.max() - ys.min()) / fh * 100).toInt()
        val hint = when {
            pct < 55 && camera.zoom < camera.zoomRange.endInclusive ->
                " – näher heranzoomen (Zwei-Finger-Geste oder +) verbessert die Erkennung."
            pct > 95 -> " – etwas herauszoomen, damit auch Pfeile im Außenbereich sichtbar sind."
            else -> "."
        }
        return "Board füllt $pct % der Bildhöhe$hint"
    }

    // --- Bildschirm dimmen ---
    private fun scheduleDim() {
        // Drops any pending dim so that only one timer is ever pending and each touch restarts the
        // 20 s.
        ui.removeCallbacks(dimRunnable)
        if (mode == Mode.PLAYING && settings.darkWhilePlaying) ui.postDelayed(dimRunnable, 20_000)
    }

    private fun dimScreen() {
        // Rechecked because mode or settings can change during the 20 s delay.
        if (mode != Mode.PLAYING || !settings.darkWhilePlaying || dimmed) return
        dimmed = true
        dimOverlay.visibility = View.VISIBLE
        window.attributes = window.attributes.apply { screenBrightness = 0.01f }
    }

    private fun wakeScreen() {
        if (dimmed) {
            dimmed = false
            dimOverlay.visibility = View.GONE
            // -1 hands brightness back to the system setting; 0.01 above keeps the screen nearly
            // black.
            window.attributes = window.attributes.apply { screenBrightness = -1f }
        }
        scheduleDim()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The touch that wakes a dimmed screen is consumed, so it cannot also hit a button
            // under the overlay.
            if (dimmed) { wakeScreen(); return true }
            scheduleDim()
        }
        return super.dispatchTouchEvent(ev)
    }

    // --- Anmeldung ---

    private fun loggedIn() = cloudStatus.authenticated || settings.token != null

    /** Kamera starten, sobald eingeloggt und die Kamera-Berechtigung erteilt ist. */
    private fun startCameraWhenAllowed() {
        if (cameraStarted || !loggedIn()) return
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns here; the camera starts only on a later call once permission is granted.
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 1)
            return
        }
        // Set before starting so repeated calls never open the camera twice.
        cameraStarted = true
        startCamera()
    }

    // --- Rechtliches: zentrale Seiten ---

    private fun openUrl(path: String) = runCatching {
        // runCatching catches a missing browser; the URL is then shown so it can be typed in by
        // hand.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://software.zielwerk.example$path")))
    }.onFailure { infoText.text = "Kein Browser gefunden: https://software.zielwerk.example$path" }

    private fun legalLinks(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        listOf(
            "Impressum" to "/impressum.html",
            "Datenschutzerklärung" to "/datenschutz.html",
            "AGB / Nutzungsbedingungen" to "/agb.html",
            "Meine Daten: Export und Kontolöschung (Zielwerk-Portal)" to "/games/",
        ).forEach { (label, path) ->
            addView(Ui.label(context, label, 14f, Ui.CYAN_LIGHT, true).apply {
                setPadding(0, Ui.dp(context, 7f).toInt(), 0, Ui.dp(context, 7f).toInt())
                setOnClickListener { openUrl(path) }
            })
        }
    }

    // --- Diagnoseberichte: freiwillig ---

    private fun askDiagnosticsConsent() {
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
        camera.open()
        camera.zoom = settings.zoom // gespeicherten Zoom wiederherstellen
        // The rotation is assigned on the worker's thread, where it is used.
        worker.handler.post {
            val rot = CameraController.uprightRotation(
                camera.sensorOrientation, windowManager.defaultDisplay.rotation)
            worker.rotation = rot
        }
        // Kurz einschwingen lassen, dann die Kamera festsetzen.
        ui.postDelayed({
            // Locking after the 2500 ms settle fixes exposure and focus for detection.
            camera.lock()
            setMode(if (settings.calibration != null) Mode.READY else Mode.SETUP)
            // The manifest is sent after the lock, so exposure and zoom describe the locked
            // camera.
            uploader.manifest(sessionInfo())
        }, 2500)
    }

    private fun sessionInfo(): JSONObject = JSONObject()
        .put("format", "vision180-phone-report-v1")
        .put("app_version", "0.1.21")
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
            JSONObject().put("board_to_image", it.boardToImage).put("width", it.width).put("height", it.height)
        } ?: JSONObject.NULL)
        .put("detection", settings.detection.let {
            JSONObject()
                .put("miss_radius_mm", it.missRadiusMm)
                .put("shaft_min_mm", it.shaftMinMm)
                .put("miss_requires_strong", it.missRequiresStrong)
        })
}

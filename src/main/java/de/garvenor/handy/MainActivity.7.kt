package de.garvenor.handy

import android.app.Activity
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import java.io.ByteArrayOutputStream

// This file shows part 7 of the MainActivity class. This part handles the callbacks for cloud
// status, update state, server settings and remote board commands, and supplies the board media source.
// Members used here and declared in other parts:
//   private fun loggedIn(): Boolean
//   private fun startCameraWhenAllowed()
//   private fun askDiagnosticsConsent()
//   private fun armNow()
//   private fun stopPlaying()
//   private fun finishCommand(ok: Boolean, message: String)
//   private fun dialog(): AlertDialog.Builder
//   private fun showTransferDialog()
//   private fun cameraJpeg(width: Int, quality: Int): ByteArray?
//   private fun showScreen(wanted: Screen)
//   private fun refreshTiles()
//   private fun refreshAccount()
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var mode: Mode
    private var gate = false
    private lateinit var tracker: RoundTracker
    private lateinit var screen: Screen
    private lateinit var camera: CameraController
    private lateinit var settings: Settings
    private lateinit var worker: EngineWorker
    private lateinit var uploader: ReportUploader
    private var consentAsked = false

    // --- Cloud / server -----------------------------------------------------
    private lateinit var cloud: Cloud
    private lateinit var cloudStatus: Cloud.Status
    private lateinit var cloudText: TextView
    private lateinit var diagnosticsButton: Switch
    private lateinit var infoText: TextView
    private lateinit var updateButton: View
    private var pendingCommand: Pair<String, String>? = null
    private var mediaBoard: Bitmap? = null
    private val mediaLock = Any()

    // --- Updates ------------------------------------------------------------
    private lateinit var updater: Updater
    private lateinit var updateText: TextView
    private var announcedUpdate = ""

    private lateinit var second: SecondCamera

    private enum class Mode {
        STARTING,
        SETUP,
        CALIBRATING,
        REVIEW,
        READY,
        PLAYING,
    }

    private enum class Screen(val title: String) {
        HOME(""),
        PLAY("Spielen"),
        CALIBRATE("Kalibrieren"),
        SETTINGS("Einstellungen"),
        ACCOUNT("Konto"),
    }

    override fun onCloudStatus(status: Cloud.Status) {
        ui.post {
            // Both flags compare the previous status with the new one, so they must be read before
            // cloudStatus is replaced below. Each one fires only on a false-to-true change, not on
            // every repeat of the same status.
            val newTransfer = !cloudStatus.transferRequired && status.transferRequired
            val tookOver = status.takenOver && !cloudStatus.takenOver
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
            // Check for updates only when the account changes from logged out to logged in.
            if (status.authenticated && !cloudStatus.authenticated) updater.checkNow()
            cloudStatus = status
            if (loggedIn()) {
                startCameraWhenAllowed()
                if (gate) {
                    gate = false
                    showScreen(Screen.HOME)
                }
                // Ask for diagnostics consent at most once while the app runs.
                if (status.authenticated && settings.diagnosticsConsent == null && !consentAsked) {
                    consentAsked = true
                    askDiagnosticsConsent()
                }
            } else {
                if (mode == Mode.PLAYING) stopPlaying()
                // The account screen is shown again unless it is already open behind the gate.
                if (screen != Screen.ACCOUNT || !gate) showScreen(Screen.ACCOUNT)
            }
            cloudText.text = buildString {
                append(if (status.authenticated) "Konto: ${status.username}\n" else "Nicht angemeldet\n")
                append(status.text)
                if (status.pending > 0) append("\nWartend: ${status.pending}")
                if (status.lastDelivery.isNotEmpty()) append("\nZuletzt: ${status.lastDelivery}")
            }
            refreshAccount()
            refreshTiles()
            // The transfer dialog comes last, after the account and tile views already show the
            // new status.
            if (newTransfer) showTransferDialog()
        }
    }

    private fun onUpdateState(state: Updater.State) {
        // Without an offer the version is empty. An empty version never matches the announce check
        // below.
        val newVersion = state.offer?.optString("version") ?: ""
        updateButton.visibility = if (state.offer != null) View.VISIBLE else View.GONE
        updateButton.isEnabled = !state.busy
        Ui.setText(
            updateButton,
            when {
                // Percent 42 shows "Update lädt … 42 %". A busy state with 100 or a negative
                // percent shows the install text instead.
                state.busy && state.percent in 0..99 -> "Update lädt … ${state.percent} %"
                state.busy -> "Update wird installiert …"
                else -> "Update $newVersion installieren"
            },
        )
        // Empty updater text falls back to the installed version.
        updateText.text = state.text.ifEmpty { "Installiert: 0.1.21" }
        // Only update-related text goes to the shared info line, so routine updater messages don't
        // overwrite other notices.
        if (state.text.isNotEmpty() && (state.offer != null || state.busy || state.text.startsWith("Update"))) {
            infoText.text = state.text
        }
        // Each offered version is announced once per app run and never while a download is busy.
        // announcedUpdate starts empty, so an empty version never opens the dialog.
        if (newVersion.isNotEmpty() && newVersion != announcedUpdate && !state.busy) {
            announcedUpdate = newVersion
            val notes = state.offer?.optString("notes").orEmpty()
            dialog()
                .setTitle("Update $newVersion verfügbar")
                .setMessage(
                    "Installiert: 0.1.21" +
                        if (notes.isNotEmpty()) "\n\n$notes" else ""
                )
                .setPositiveButton("Jetzt installieren") { _, _ -> startUpdate() }
                .setNegativeButton("Später", null)
                .show()
        }
    }

    private fun startUpdate() {
        // Without install permission, open the system settings and stop here. The user must tap
        // install again afterwards.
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
            return
        }
        // Warn only when a running round already has counted darts. An armed round with no darts
        // updates without asking.
        if (mode == Mode.PLAYING && tracker.darts.isNotEmpty()) {
            dialog()
                .setTitle("Runde läuft")
                .setMessage("Die App startet für das Update neu. Gezählte Würfe bleiben gezählt. Trotzdem jetzt installieren?")
                .setPositiveButton("Installieren") { _, _ -> updater.downloadAndInstall() }
                .setNegativeButton("Später", null)
                .show()
            return
        }
        updater.downloadAndInstall()
    }

    override fun onServerSetting(type: String, enabled: Boolean) {
        ui.post {
            // Unknown setting types are ignored.
            when (type) {
                "set_diagnostic_reports" -> setDiagnostics(enabled, "vom Server")
                "set_miss_surround" -> {
                    // Surround on uses 300 mm and off uses 240 mm. The message says it takes
                    // effect on the next start.
                    settings.detection = settings.detection.copy(if (enabled) 300.0 else 240.0)
                    infoText.text = "Surround ${if (enabled) "an (300 mm)" else "aus (240 mm)"} " +
                        "– vom Server, gilt ab dem nächsten Start."
                }
            }
        }
    }

    private fun setDiagnostics(on: Boolean, source: String) {
        // Turning uploads on needs consent stored on this phone. A server request alone cannot
        // enable them, and the switch is reset to off.
        if (on && settings.diagnosticsConsent != true) {
            // Uploads need the user's consent on this phone.
            if (diagnosticsButton.isChecked) diagnosticsButton.isChecked = false
            // Only a change made on the phone opens the consent dialog. Other sources just get a
            // hint.
            if (source == "am Handy") askDiagnosticsConsent()
            else infoText.text = "Diagnose-Berichte nur mit deiner Zustimmung am Handy (Einstellungen)."
            return
        }
        settings.diagnosticsUpload = on
        uploader.setEnabled(on)
        worker.setDiagnostics(on)
        if (diagnosticsButton.isChecked != on) diagnosticsButton.isChecked = on
        infoText.text = "Diagnose-Berichte ${if (on) "an" else "aus"} ($source)."
    }

    override fun onRemoteCommand(id: String, action: String) {
        ui.post {
            // Only one remote command runs at a time. A second one is rejected with BOARD_BUSY and
            // leaves the pending command as it is.
            if (pendingCommand != null) {
                cloud.commandResult(id, action, false, "BOARD_BUSY")
                return@post
            }
            pendingCommand = id to action
            when (action) {
                "calibrate" -> {
                    val calibration = settings.calibration
                    if (calibration == null) {
                        finishCommand(false, "Erstkalibrierung am Handy nötig (auf die 20 tippen)")
                        return@post
                    }
                    stopPlaying()
                    // The board point (0, -135) mm lies in the 20 direction. The homography maps
                    // it to image pixels, which seed the calibration.
                    val c20 = BoardView.project(
                        BoardView.homography(calibration.boardToImage), 0.0, -135.0)
                    worker.calibrate(c20[0], c20[1])
                }
                "start" -> {
                    // An already running game still counts as success.
                    if (mode == Mode.PLAYING) finishCommand(true, "Läuft bereits") else armNow()
                }
                "stop" -> {
                    stopPlaying()
                    finishCommand(true, "Erkennung gestoppt")
                }
                "reset" -> {
                    // Reset means a full stop followed by a fresh arm.
                    stopPlaying()
                    armNow()
                }
                else -> finishCommand(false, "UNKNOWN_BOARD_COMMAND")
            }
        }
    }

    override fun mediaSource(): BoardMedia.Source = object : BoardMedia.Source {
        override fun rawJpeg(camera: Int): ByteArray? = when (camera) {
            // Camera 0 is a raw frame 1280 wide at JPEG quality 88. Unknown camera indexes return
            // null.
            0 -> cameraJpeg(1280, 88)
            1 -> if (!settings.secondCamera) second.rawJpeg() else null
            else -> null
        }

        override fun boardJpeg(camera: Int, radiusMm: Double): ByteArray? {
            if (camera == 1 && !settings.secondCamera) return second.boardJpeg(radiusMm)
            if (camera != 0) return null
            val calibration = settings.calibration ?: return null
            // Render only when the current frame size matches the calibration.
            val size = worker.frameSize()
            // The homography is in pixels of the calibrated frame size. A different frame size
            // would put the board in the wrong place, so nothing is rendered.
            if (size[0] != calibration.width
                || size[1] != calibration.height) return null
            // One 960×960 bitmap is created lazily and reused for every render. The lock stops two
            // callers drawing into it or compressing it at the same time.
            synchronized(mediaLock) {
                val surface = mediaBoard
                    ?: Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888).also { mediaBoard = it }
                if (!worker.renderBoard(surface, calibration.boardToImage.toString(), radiusMm)) return null
                val stream = ByteArrayOutputStream(160_000)
                surface.compress(Bitmap.CompressFormat.JPEG, 88, stream)
                // The JPEG is returned together with the radius it was rendered for.
                return BoardMedia.withGeometry(stream.toByteArray(), radiusMm)
            }
        }
    }

}

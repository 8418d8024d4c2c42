package de.garvenor.handy

import android.app.Activity
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Main screen: camera view with the drawn board, the setup flow (calibrate →
 * review → arm) and the live throw tracking.
 */
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private lateinit var worker: EngineWorker
    private lateinit var camera: CameraController
    private lateinit var board: BoardView
    private lateinit var statusText: TextView
    private lateinit var infoText: TextView
    private lateinit var setupCard: LinearLayout
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private var tracker = RoundTracker()
    @Volatile
    private var lastResult: JSONObject? = null
    private var zoomRecalibration = false
    private var zoomResume = false   // re-arm after the zoom re-calibration
    private lateinit var uploader: ReportUploader
    private lateinit var recorder: Recorder
    private lateinit var cloud: Cloud
    private var roundContext: CloudProtocol.Context? = null
    private var roundStartedAt = 0L
    private var reviewCheck: SetupCheck.Result? = null
    private var autoCalibrating = false
    private var autoFailures = 0
    private var rejectedSince = 0L
    @Volatile
    private var armCount = 0
    @Volatile
    private var running = false
    @Volatile
    private var drift: DoubleArray? = null
    private var pendingCommand: Pair<String, String>? = null
    private val adoptedSecond = HashSet<String>()

    /** The last accepted manual calibration. */
    private var pendingCalibration: JSONObject? = null

    override fun onAutoCalibration(result: JSONObject) {
        ui.post {
            autoCalibrating = false
            val calibration = settings.calibration
            // Without a stored calibration there is nothing to measure the shift against, so the
            // result counts as rejected.
            val accepted = result.optBoolean("accepted") && result.has("board_to_image") && calibration != null
            // Mean distance between old and new calibration over 20 points on a 170 mm circle.
            val shift = if (accepted) {
                val old = BoardView.homography(calibration!!.boardToImage)
                val new = BoardView.homography(result.getJSONArray("board_to_image"))
                var sum = 0.0
                for (i in 0 until 20) {
                    // Twenty points 18° apart cover the full circle, starting at -81°: i = 0 gives
                    // -81°, i = 19 gives 261°.
                    val angle = Math.toRadians(i * 18 + -81.0)
                    val radius = 170.0
                    val a = BoardView.project(old, Math.cos(angle) * radius, Math.sin(angle) * radius)
                    val b = BoardView.project(new, radius * Math.cos(angle), Math.sin(angle) * radius)
                    sum += Math.hypot(a[0] - b[0], a[1] - b[1])
                }
                sum / 20
            } else {
                Double.NaN
            }
            uploader.note(
                if (zoomRecalibration) "zoom_calibration" else "auto_calibration",
                JSONObject(result.toString())
                    .put("ring_shift_px", if (shift.isFinite()) shift else JSONObject.NULL)
                    .put("darts_in_round", tracker.darts.size)
                    .put("zoom", camera.zoom),
                captureFrame()
            )
            if (zoomRecalibration) {
                zoomRecalibration = false
                if (!accepted) {
                    setMode(Mode.CALIBRATING)
                    statusText.text = "Nach dem Zoomen bitte auf das Feld der 20 tippen."
                    infoText.text = describeCalibrationError(
                        result.optString("rejection").ifEmpty { result.optString("error") })
                    return@post
                }
                saveCalibration(result, result.optJSONArray("image_size"))
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                // Read the flag before clearing it; it decides below whether tracking restarts.
                val resume = zoomResume
                zoomResume = false
                // Re-arm only with an empty round; darts already on the board would be read as new
                // throws.
                if (resume && tracker.darts.isEmpty()) {
                    armNow()
                } else if (resume) {
                    setMode(Mode.READY)
                    statusText.text = "Neu vermessen. Pfeile ziehen, dann „Start“ tippen."
                } else {
                    setMode(Mode.READY)
                }
                infoText.text = "Zoom " + "%.1f".format(camera.zoom) + "× · neu vermessen. " +
                    boardFill(result.getJSONArray("board_to_image"))
                return@post
            }
            // Shift is NaN whenever the result was not accepted, so only accepted results within
            // 200 px are taken; 200.0 itself still passes.
            if (accepted && shift.isFinite() && !(shift > 200.0)) {
                autoFailures = 0
                rejectedSince = 0L
                saveCalibration(result, result.optJSONArray("image_size"))
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                if (tracker.darts.isEmpty()) {
                    infoText.text = "Automatisch nachkalibriert (Verschiebung %.1f px).".format(shift)
                    armNow()
                    return@post
                }
                // Darts already counted in this round: stop and let the player pull them first.
                running = false
                worker.disarm()
                setMode(Mode.READY)
                statusText.text = "Neu vermessen (%.1f px). Pfeile ziehen, dann „Start“ tippen.".format(shift)
                infoText.text = "Gezählte Würfe dieser Runde bleiben gezählt."
                return@post
            }
            // The counter is reset only by an accepted result; from the fifth failure in a row the
            // player is asked to calibrate by hand.
            autoFailures++
            infoText.text = if (autoFailures >= 5) {
                "Automatisches Nachkalibrieren gelingt nicht – bitte „Kalibrieren“ tippen."
            } else {
                val reason = result.optString("rejection").ifEmpty {
                    result.optString("error").ifEmpty { "Verschiebung zu groß" }
                }
                "Nachkalibrieren noch nicht möglich ($reason) – neuer Versuch …"
            }
        }
    }

    override fun onCalibration(result: JSONObject) {
        ui.post {
            // Manual calibration answering a remote calibrate command closes that
            // command; auto-calibration does not.
            val remote = pendingCommand?.takeIf { it.second == "calibrate" }
            uploader.note(if (remote != null) "remote_calibration" else "calibration", result, captureFrame())
            val imageUp = result.optString("orientation_source") == "IMAGE_UP"
            if (result.optBoolean("accepted") && result.has("board_to_image")) {
                // Orientation taken from the phone sensor but reported as uncertain:
                // ask for a tap on the 20.
                if (imageUp) {
                    val report = result.optJSONObject("report")
                    if (report != null && report.optBoolean("orientation_uncertain")) {
                        setMode(Mode.CALIBRATING)
                        statusText.text = "Board gefunden, Lage nicht eindeutig – bitte auf das Feld der 20 tippen."
                        return@post
                    }
                }
                val size = result.optJSONArray("image_size")
                // Kept for the review step; only the remote path saves it directly.
                pendingCalibration = result
                board.homography = BoardView.homography(result.getJSONArray("board_to_image"))
                if (remote != null) {
                    // Remote path: store and arm right away; the command is
                    // acknowledged when arming finishes or fails.
                    saveCalibration(result, size)
                    armNow()
                } else {
                    // A missing report or rms value shows up as "NaN" in the text below.
                    val rms = result.optJSONObject("report")?.optDouble("rms_px") ?: Double.NaN
                    setMode(Mode.REVIEW)
                    reviewCheck = evaluateSetup(result)
                    Ui.showSetupCheck(setupCard, reviewCheck)
                    statusText.text = "Rot markiert ist die 20 – stimmt das? Dann „Übernehmen“, sonst auf die richtige 20 tippen."
                    infoText.text = ("Passgenauigkeit %.2f px" +
                        (if (imageUp) " · 20 per Lagesensor erkannt" else "") +
                        ". Ringe und Drähte prüfen.\n").format(rms) +
                        boardFill(result.getJSONArray("board_to_image"))
                }
            } else {
                val reason = result.optString("rejection").ifEmpty { result.optString("error") }
                if (remote != null) {
                    finishCommand(false, "Kalibrierung abgelehnt: $reason")
                    // A rejected remote calibration leaves the previous state ready rather than
                    // waiting for a tap.
                    setMode(Mode.READY)
                } else {
                    // Ask for a tap on the 20 instead.
                    setMode(Mode.CALIBRATING)
                    statusText.text = if (imageUp) "Board nicht automatisch gefunden – bitte auf das Feld der 20 tippen."
                    else "Kalibrierung nicht gelungen – bitte erneut auf die 20 tippen."
                    infoText.text = describeCalibrationError(reason)
                }
            }
        }
    }

    override fun onArmed(result: JSONObject) {
        ui.post {
            if (result.has("error")) {
                running = false
                val err = result.optString("error")
                setMode(Mode.READY)
                // The engine reports this case only inside the error text, so it is matched by
                // substring.
                statusText.text = if (err.contains("FEATURES_INSUFFICIENT"))
                    "Zu wenig Bildstruktur für die Kamerawache – Licht/Ausschnitt prüfen."
                else "Start fehlgeschlagen: $err"
                finishCommand(false, err)
                return@post
            }
            // A fresh arm starts a fresh round.
            tracker.abandon()?.let {
                // A round left open is reported as an abandoned takeout.
                val ctx = roundContext ?: cloud.contextSnapshot()
                // Without a round context or a cloud snapshot the abandoned round is not reported.
                if (ctx != null) cloud.enqueue(ctx, it.episode, 2, "v180.takeout",
                    CloudProtocol.takeoutData(it.episode, true))
            }
            // Uses the old arm count and the old tracker's round, so this has to come before the
            // increment and the new tracker.
            uploader.closeRound("a${armCount}-r${tracker.round}")
            armCount++
            tracker = RoundTracker()
            roundContext = null
            drift = null
            roundStartedAt = System.currentTimeMillis()
            adoptedSecond.clear()
            running = true
            // Volatile, so other threads see the new arm result once it is set.
            lastResult = result
            uploader.note("armed", JSONObject(result.toString()).put("arm", armCount))
            setMode(Mode.PLAYING)
            statusText.text = "Bereit – werfen!"
            // Closes a pending remote command only after the mode and status are already updated.
            finishCommand(true, "Board bereit")
            recorder.note("armed", result)
        }
    }

}

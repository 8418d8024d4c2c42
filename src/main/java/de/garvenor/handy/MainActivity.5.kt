package de.garvenor.handy

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the MainActivity class. It covers how engine results are handled:
// adopting darts seen by a second camera, messages for throws, takeouts and hidden darts, the
// status display, and automatic recalibration. Members used here but declared in other parts:
//   private fun trackOwnDarts(result: JSONObject)
//   private fun updateScore()
//   companion object (describe)
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    private lateinit var worker: EngineWorker
    private lateinit var settings: Settings
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var cloud: Cloud
    private lateinit var uploader: ReportUploader
    private var roundContext: CloudProtocol.Context? = null
    private lateinit var tracker: RoundTracker
    @Volatile private var lastResult = JSONObject()
    private lateinit var infoText: TextView
    private lateinit var statusText: TextView
    private var mode = Mode.STARTING
    @Volatile private var armCount = 0
    private var roundStartedAt = 0L

    /** Auto-Neuvermessung bei Kameraverstellung. */
    private var rejectedSince = 0L
    private var autoCalibrating = false
    private var lastAutoAttempt = 0L

    private fun maybeAutoCalibrate() {
        val cal = settings.calibration ?: return
        val now = SystemClock.elapsedRealtime()
        if (rejectedSince == 0L) rejectedSince = now
        // A rejection must persist for 1500 ms. Any other result resets rejectedSince to 0.
        if (autoCalibrating || now - rejectedSince < 1500) return
        // Attempts are spaced at least 3000 ms apart.
        if (now - lastAutoAttempt < 3000) return  // max alle 3 s
        autoCalibrating = true
        lastAutoAttempt = now
        statusText.text = "Board oder Handy hat sich bewegt – vermesse neu …"
        worker.calibratePrior(cal.boardToImage)
    }

    /** Startet die App nach kurzer Verzögerung neu und beendet den laufenden Prozess. */
    private fun restartApp(): Boolean =
        ui.postDelayed({
            val launch = packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (launch != null) startActivity(launch)
            // Ends the process right after the new task is launched.
            Runtime.getRuntime().exit(0)
        }, 400)

    private val adoptedSecond = HashSet<String>()

    private fun onResult(result: JSONObject, gapMs: Double) {
    if (mode != Mode.PLAYING) return
    for (action in tracker.onResult(result)) {
        when (action) {
            is RoundTracker.Action.Throw -> {
                // The context is taken at the first throw and reused until the takeout finishes,
                // so all throws of a round go to the same game.
                if (roundContext == null) roundContext = cloud.contextSnapshot()
                val ctx = roundContext
                val data = CloudProtocol.throwData(
                    action.entry, action.identity, action.dartNumber)
                if (ctx != null && data != null) {
                    data.put("recognition_timing", JSONObject()
                        .put("frame_to_result_ms", gapMs)
                        .put("process_ms", result.optDouble("processMs")))
                    cloud.enqueue(ctx, action.identity, 1, "v180.throw", data)
                }
                // Rounds to whole milliseconds, so 87.6 becomes "88".
                val j = String.format("%.0f", gapMs)
                val secondary = result.optString("reason") == "SECOND_CAMERA"
                infoText.text = "Wurf ${action.dartNumber}: " +
                    "${data?.optString("segment") ?: "?"}" +
                    (if (secondary) " · vom Zweithandy" else " · $j ms") +
                    (if (ctx == null) " · nur lokal (kein Web-Spiel)" else "")
            }
            is RoundTracker.Action.TakeoutStarted -> {
                // Falls back to a fresh snapshot without storing it, so the round context stays
                // unset.
                val ctx = roundContext ?: cloud.contextSnapshot()
                if (ctx != null)
                    cloud.enqueue(ctx, action.episode, 1, "v180.takeout",
                        CloudProtocol.takeoutData(action.episode, false))
            }
            is RoundTracker.Action.TakeoutFinished -> {
                val ctx = roundContext ?: cloud.contextSnapshot()
                if (ctx != null)
                    // Part 2 of the same episode. Part 1 is sent when the takeout starts.
                    cloud.enqueue(ctx, action.episode, 2, "v180.takeout",
                        CloudProtocol.takeoutData(action.episode, true))
                roundContext = null  // nächste Aufnahme = neue Runde
            }
            is RoundTracker.Action.HiddenUnresolved -> {
                infoText.text = "Ein Pfeil konnte nicht gezählt werden – " +
                    "bitte im Spiel von Hand eintragen. " +
                    "Tipp: zuerst den vorderen Pfeil ziehen, dann zählt die App " +
                    "den dahinter nach."
                // Parsed into a new object, so later changes to result do not alter the note.
                uploader.note("hidden_unresolved", JSONObject(result.toString()))
            }
            is RoundTracker.Action.DartFellOut -> {
                val dart = action.dart
                infoText.text = "Ein Pfeil ist herausgefallen" +
                    (dart?.let { " (zuletzt ${it.label})" } ?: "") +
                    ". Gezählte Würfe bleiben gezählt – bei Bedarf im Web korrigieren."
            }
        }
    }
    val status = result.optString("status")
    if (status == "EMPTY_RESET") {
        // Vorherige Runde unter a{armCount}-r{Runde - 1} abschließen
        val prevReset = result.optInt("round") - 1
        uploader.closeRound("a$armCount-r$prevReset")
    }
    // Zweithandy: nach dem Räumen starten die Dart-Meldungen neu
    if (status == "EMPTY_RESET") {
        roundStartedAt = System.currentTimeMillis()
        adoptedSecond.clear()
    }
    if (settings.secondCamera) trackOwnDarts(result)
    val reason = result.optString("reason")
    statusText.text = describe(status, reason)
    val flags = result.optJSONObject("engine_flags")
    // Overrides the described status, except while a dart candidate is shown.
    if (flags?.optBoolean("hidden_pending") == true && status != "DART_CANDIDATE") {
        statusText.text = "Ein Pfeil ist noch nicht sicher erkannt (verdeckt oder " +
            "überlappt) – einfach weiterwerfen. Beim Ziehen zuerst den vorderen " +
            "Pfeil ziehen, dann wird er nachgezählt."
    }
    statusText.setTextColor(
        if (status == "CALIBRATION_REJECTED") Color.rgb(255, 120, 120) else Color.WHITE)
    if (status == "CALIBRATION_REJECTED" &&
        result.optString("reason") == "CAMERA_MOVED_OR_VIEW_OBSCURED") {
        maybeAutoCalibrate()
    } else {
        rejectedSince = 0L
    }
    updateScore()
    }

    // ---- Zweithandy ---------------------------------------------------------

    /** Übernimmt einen vom Zweithandy gemeldeten Pfeil, den das eigene Bild nicht erfasst hat. */
    private fun fuseSecond(state: JSONObject) {
        if (mode != Mode.PLAYING || !state.optBoolean("playing")) return
        val main = lastResult
        val flags = main.optJSONObject("engine_flags")
        if (flags != null && flags.optBoolean("takeout")) return
        if (flags != null && flags.optBoolean("hand")) return
        val entries = main.optJSONArray("entries") ?: JSONArray()
        // Three entries fill the round, so nothing more is added.
        if (entries.length() >= 3) return
        val now = System.currentTimeMillis()
        // Uhrenversatz zwischen Zweithandy und diesem Gerät
        val offset = now - state.optLong("now_ms", now)
        val darts = state.optJSONArray("darts") ?: return
        for (i in 0 until darts.length()) {
            val dart = darts.optJSONObject(i) ?: continue
            val seenAt = dart.optLong("seen_ms") + offset
            // Darts seen more than 500 ms before this round started belong to the previous round.
            // The margin allows for some clock offset error.
            if (seenAt < roundStartedAt - 500) continue
            // Round plus dart id means each dart is adopted or dismissed only once per round. The
            // set is cleared on EMPTY_RESET.
            val key = "${state.optInt("round")}:${dart.optInt("id")}"
            if (adoptedSecond.contains(key)) continue
            val x = dart.optDouble("x")
            val y = dart.optDouble("y")
            // Schon im eigenen Bild erkannt (unter 20 mm Abstand)?
            val known = (0 until entries.length()).any { j ->
                val xy = entries.optJSONObject(j)?.optJSONArray("board_xy_nominal_mm")
                // A dart within 20 mm of one of our own entries counts as the same dart. It is
                // marked as handled so it is not checked again.
                xy != null && Math.hypot(xy.optDouble(0) - x, xy.optDouble(1) - y) < 20.0
            }
            if (known) {
                adoptedSecond.add(key)
                continue
            }
            val hiddenPending = flags != null && flags.optBoolean("hidden_pending")
            // While a hidden dart is pending, weak or MISS reports are accepted too, and the wait
            // drops from 2500 ms to 400 ms.
            if (!hiddenPending) {
                if (dart.optString("level") != "strong") continue
                if (dart.optString("field") == "MISS") continue
            }
            // The wait gives our own camera the first chance to detect the dart before the second
            // phone's report is used.
            if (now - seenAt >= (if (hiddenPending) 400L else 2500L)) {
                adoptedSecond.add(key)
                uploader.note("second_camera_adopt", JSONObject()
                    .put("dart", dart)
                    .put("main_entries", entries)
                    .put("flags", flags ?: JSONObject.NULL))
                worker.adopt(x, y, dart.optString("field"), dart.optString("level", "strong"))
                // At most one dart is adopted per call. The others are considered with the next
                // report.
                return
            }
        }
    }

}

package de.garvenor.handy

import android.app.Activity
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.widget.LinearLayout

// This file is an excerpt of the MainActivity class. It holds the configuration-change handling,
// the sensor callback, the status and calibration message texts, and the Mode and Screen enums.
// Members used here but declared elsewhere in the class:
//   private fun refreshTiles()
//   private fun applyOrientation()
class MainActivity : Activity(), EngineWorker.Listener, Cloud.Listener, WebRemote.Host,
    SecondCamera.Listener, SensorEventListener {

    private enum class Screen(val title: String) {
        HOME(""),
        PLAY("Spielen"),
        CALIBRATE("Kalibrieren"),
        SETTINGS("Einstellungen"),
        ACCOUNT("Konto")
    }

    private enum class Mode { STARTING, SETUP, CALIBRATING, REVIEW, READY, PLAYING }

    /**
     * Stays null until the UI is built; onConfigurationChanged uses that to skip its work.
     */
    private var homeRow: LinearLayout? = null

    private lateinit var camera: CameraController
    private lateinit var worker: EngineWorker

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Solange die UI noch nicht aufgebaut ist, gibt es nichts anzupassen.
        if (homeRow == null) return
        applyOrientation()
        // Both lateinit properties are checked because reading one before assignment throws, so
        // the update is skipped until both are set. The new rotation is posted to the worker's
        // handler, so it changes on that thread after any work already queued there.
        if (::camera.isInitialized && ::worker.isInitialized) worker.handler.post {
            // The upright rotation combines the camera sensor's mounting angle with the display's
            // current rotation.
            worker.rotation = CameraController.uprightRotation(
                camera.sensorOrientation, windowManager.defaultDisplay.rotation
            )
        }
        refreshTiles()
    }

    /**
     * Accuracy changes are ignored; SensorEventListener requires the override.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    /**
     * An unknown status in describe is returned unchanged. Unrecognised reasons fall back to a
     * generic text, some with the raw reason appended.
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
                if (reason == "CAMERA_MOVED_OR_VIEW_OBSCURED") "Kamera bewegt oder verdeckt – neu kalibrieren!"
                else "Kalibrierung passt nicht ($reason)"
            }
            else -> status
        }

        /** Übersetzt einen Kalibrier-Fehlercode in eine klare Anleitung. */
        fun describeCalibrationError(error: String): String = when {
            // Matching is by prefix, so error codes carrying extra detail after the known name
            // still map. Any other code is shown raw after a generic message.
            error.startsWith("NO_CAMERA_FRAME") -> "Noch kein Kamerabild."
            error.startsWith("CLICK_OUTSIDE_BOARD") -> "Der Tipp lag außerhalb des Boards."
            error.startsWith("CLICK_NOT_INSIDE_SECTOR_20") ->
                "Der Tipp lag nicht in einem Sektor – genau in das Feld der 20 tippen."
            // The full code is kept in the text so any detail after the prefix stays visible.
            error.startsWith("CALIBRATION_QUALITY_BELOW_THRESHOLD") ->
                "Board nicht genau genug erkannt. Licht verbessern, Board ganz ins Bild, Handy ruhig. ($error)"
            else -> "Board nicht gefunden: $error"
        }
    }
}

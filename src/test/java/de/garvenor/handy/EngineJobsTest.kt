/*
 * Drives MainActivity through AppHarness with a synthetic Scene as camera. It checks calibration
 * by tapping the twenty, scoring and the next round, re-measurement after zoom or camera movement,
 * the correction of a calibration turned by sectors, recording, and the analysis rate under calm
 * or heat. Helpers read the activity's text views and the saved board-to-image matrix. offPx
 * compares a homography with the scene's true one along the double ring.
 */
package de.garvenor.handy

import android.hardware.Sensor
import android.os.PowerManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Calibrate, play, zoom, re-measure, orientation, recording and rate through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    private val app = AppHarness()

    @After fun close() = app.close()

    private fun info() = app.field<android.widget.TextView>("infoText").text.toString()
    private fun status() = app.field<android.widget.TextView>("statusText").text.toString()
    private fun steady() = app.field<android.widget.TextView>("steadyText").text.toString()
    /**
     * The nine matrix entries are read row by row. This fails if no calibration was saved.
     */
    private fun saved() = Settings(app.app).calibration!!.boardToImage.let { j -> DoubleArray(9) { j.getDouble(it) } }
    /** Largest distance in px between where [h] and the scene put the double ring. */
    private fun offPx(h: DoubleArray, truth: DoubleArray = app.scene.h) = (0 until 20).maxOf {
        val a = it * Math.PI / 10
        val p = BoardView.project(h, 170 * Math.cos(a), 170 * Math.sin(a))
        val q = BoardView.project(truth, 170 * Math.cos(a), 170 * Math.sin(a))
        Math.hypot(p[0] - q[0], p[1] - q[1])
    }

    @Test fun tapOnTheTwentyCalibratesAndATapOffTheBoardIsExplained() {
        app.launch()
        app.scene = Scene(CameraStandIn.homography(350.0, 660.0, 1.1, 4.0))
        app.frames(2)
        app.click("Kalibrieren")
        // The idle time lets the calibration screen get ready before the tap.
        app.idle(1500)
        // Board (5, −130) mm is projected through the scene's true homography, so the tap arrives
        // as image pixels.
        val twenty = BoardView.project(app.scene.h, 5.0, -130.0)
        app.activity.onBoardTap(twenty[0], twenty[1])
        app.idle(100)
        assertEquals("Rot markiert ist die 20 – stimmt das? Dann „Übernehmen“, sonst auf die richtige 20 tippen.", status())
        assertNotNull(app.find("Kalibrierung", prefix = true, view = app.field("setupCard")))
        app.click("Übernehmen")
        assertEquals("Kalibrierung gespeichert.", info())
        // Accepting saves a calibration within 2 px of the truth on the double ring.
        assertTrue(offPx(saved()) < 2.0)

        app.click("Kalibrieren")
        app.idle(1500)
        // Image pixel (20, 20) lies off the board, so no calibration is proposed.
        app.activity.onBoardTap(20.0, 20.0)
        app.idle(100)
        assertEquals("Der Tipp lag außerhalb des Boards.", info())
    }

    @Test fun aDartInTheTrebleTwentyCountsAndPullingTheDartsStartsTheNextRound() {
        app.calibrated()
        app.launch()
        app.frames(2)
        app.click("Spielen")
        assertEquals("Bereit – werfen!", status())
        app.scene = Scene(app.board, listOf(0.0 to -103.0))
        app.frames(6) { info().startsWith("Wurf") }
        assertTrue(info(), info().startsWith("Wurf 1: T20 · "))
        assertNotNull(app.find("60 Punkte"))
        assertEquals("60", app.field<android.widget.TextView>("totalText").text.toString())
        // Removing the dart empties the board, which ends the visit and starts round 2.
        app.scene = Scene(app.board)
        app.frames(12) { app.find("RUNDE 2") != null }
        assertEquals("Board leer – nächster Spieler", status())
        assertNotNull(app.find("RUNDE 2"))
        app.frames(40) { "Handy ruhig" in steady() }
        // The static scene gives zero measured motion.
        assertEquals("Handy ruhig (0.0 px)", steady())
    }

    private fun play() {
        app.calibrated()
        app.launch()
        app.frames(2)
        app.click("Spielen")
    }

    @Test fun aZoomWhilePlayingReMeasuresAndPlayGoesOn() {
        play()
        app.click("+")
        app.frames(60) { status() == "Bereit – werfen!" }
        assertTrue(info(), info().startsWith("Zoom 1.5× · neu vermessen."))
        // The saved calibration must match the board seen at 1.5× zoom in a 720×1280 frame.
        assertTrue(offPx(saved(), CameraStandIn.zoomed(app.board, 1.5, 720, 1280)) < 2.0)
    }

    @Test fun whenTheCameraMovesTheBoardIsReMeasuredAndPlayReArmed() {
        play()
        app.scene = Scene(CameraStandIn.homography(385.0, 655.0, 1.0))
        var moved = ""
        // Frames come every 200 ms. The movement note is kept because the steady line may change
        // again before the recalibration message appears.
        app.frames(40, everyMs = 200) { if ("bewegt" in steady()) moved = steady(); info().startsWith("Automatisch") }
        assertTrue(moved, moved.endsWith("Handy bewegt sich (29 px)"))
        // The board moved by hypot(25, 15) ≈ 29.2 px.
        val shift = Regex("""Automatisch nachkalibriert \(Verschiebung ([0-9.]+) px\)\.""").find(info())!!.groupValues[1]
        // One pixel of tolerance around the expected 29.2 px.
        assertEquals(29.2, shift.toDouble(), 1.0)
        assertTrue(offPx(saved()) < 2.0)
        app.idle(100)
        assertEquals("Bereit – werfen!", status())
    }

    @Test fun aCalibrationOffBySectorsIsTurnedBeforeArming() {
        app.calibrated(CameraStandIn.homography(360.0, 640.0, 1.0, 36.0))
        app.launch()
        app.frames(2)
        // Gravity lies entirely along the device's y axis, as when held upright in portrait.
        app.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
            .setValues(floatArrayOf(0f, 9.81f, 0f)).build())
        app.click("Spielen")
        assertTrue(info(), info().startsWith("Kalibrierung korrigiert: bisher wurde die 18 als 20 gezählt"))
        // After the correction the saved matrix is within 0.5 px of the truth.
        assertTrue(offPx(saved()) < 0.5)
        assertEquals("Bereit – werfen!", status())
    }

    @Test fun recordingLeavesItsFolderWithInfoAndSteps() {
        play()
        app.click("Aufnahme")
        assertTrue(info(), info().startsWith("Aufnahme läuft: "))
        app.frames(3)
        app.click("Aufnahme beenden")
        // The info line ends in the recording folder's path.
        val folder = File(info().removePrefix("Aufnahme gespeichert: "))
        assertEquals("vision180-phone-recording-v1", JSONObject(File(folder, "info.json").readText()).getString("format"))
        assertTrue(File(folder, "steps.jsonl").readLines().any { JSONObject(it).getString("kind") == "step" })
    }

    @Test fun calmOrHeatReduceTheRate() {
        play()
        // Counts how many steps were analysed during the next n frames.
        fun analysed(n: Int) = app.steps.size.let { before -> app.frames(n); app.steps.size - before }
        // Eight frames 500 ms apart let the quiet board count as calm.
        app.frames(8, everyMs = 500)
        assertEquals(2, analysed(6))
        app.scene = Scene(app.board, listOf(40.0 to 40.0))
        app.frames(3)
        // With a dart on the board every frame is analysed again.
        assertEquals(6, analysed(6))
        shadowOf(app.app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        assertTrue(info(), info().startsWith("Handy ist sehr warm"))
        app.frames(1)
        // Severe heat lowers the rate back to two in six, even with the dart still present.
        assertEquals(2, analysed(6))
    }
}

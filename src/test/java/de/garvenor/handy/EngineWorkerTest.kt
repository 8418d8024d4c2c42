package de.garvenor.handy

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Engine rules the app's jobs don't reach: sensor snapping, featureless frames, full rounds, hands, second camera, snapshots. */
@RunWith(RobolectricTestRunner::class)
class EngineWorkerTest {
    private val got = ArrayList<JSONObject>()
    private val worker = EngineWorker(object : EngineWorker.Listener {
        override fun onStep(step: JSONObject, frameToResultMs: Double) { got += step }
        override fun onCalibration(result: JSONObject) { got += result }
        override fun onAutoCalibration(result: JSONObject) { got += result }
        override fun onArmed(result: JSONObject) { got += result }
    }).apply { handler.post { rotation = 90 } }
    private val h = CameraStandIn.homography(360.0, 640.0, 1.2, 3.0)

    private fun sync(): JSONObject {
        val done = CountDownLatch(1)
        worker.handler.post { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return got.last()
    }

    private fun feed(scene: Scene): JSONObject {
        val image = CameraStandIn.image(CameraStandIn.draw(scene, 720, 1280), 90, 0)
        worker.handler.post { worker.onFrame(image) }
        return sync()
    }

    private fun status(scene: Scene) = feed(scene).getJSONObject("result").getString("status")

    @Test fun calibrationFromTheSensorArmingAndTheRound() {
        worker.calibrateUp(-90.0)
        assertEquals("NO_CAMERA_FRAME", sync().getString("error"))
        feed(Scene(h))
        // A sensor 10° off still finds the dark 20 exactly; 17° off is between two sectors.
        worker.calibrateUp(-80.0)
        val cal = sync()
        assertEquals("IMAGE_UP", cal.getString("orientation_source"))
        assertFalse(cal.getJSONObject("report").getBoolean("orientation_uncertain"))
        val b2i = cal.getJSONArray("board_to_image")
        val p = BoardView.project(DoubleArray(9) { b2i.getDouble(it) }, 0.0, -170.0)
        val q = BoardView.project(h, 0.0, -170.0)
        assertEquals(q[0], p[0], 1.5); assertEquals(q[1], p[1], 1.5)
        worker.calibrateUp(-73.0)
        assertTrue(sync().getJSONObject("report").getBoolean("orientation_uncertain"))

        feed(Scene(h, plain = true))
        worker.arm(b2i, Settings.Detection(240.0, 20.0, true))
        assertTrue(sync().getString("error").startsWith("FEATURES_INSUFFICIENT"))
        feed(Scene(h))
        worker.arm(b2i, Settings.Detection(240.0, 20.0, true))
        assertEquals("READY", sync().getString("status"))
        assertFalse(feed(Scene(h)).has("snapshot"))
        worker.setDiagnostics(true)

        // Beyond the miss radius nothing counts; three darts fill the round.
        val darts = listOf(0.0 to -103.0, 80.0 to 0.0, 0.0 to 140.0)
        for (n in 1..3) {
            // A new dart counts once the frame is still.
            val scene = Scene(h, darts.take(n) + (0.0 to 260.0))
            assertEquals("READY", status(scene))
            assertEquals("DART_CANDIDATE", status(scene))
        }
        val full = feed(Scene(h, darts + (0.0 to 260.0)))
        assertEquals("ROUND_FULL", full.getJSONObject("result").getString("status"))
        assertEquals(listOf("T20", "S6", "S3"), (0 until 3).map {
            full.getJSONObject("result").getJSONArray("entries").getJSONObject(it).getJSONObject("field").getString("label") })
        assertTrue(full.getJSONObject("snapshot").getInt("epoch") > 0)
        // A hand on the board starts the takeout.
        val hand = feed(Scene(h, darts, hand = 380.0 to 560.0)).getJSONObject("result")
        assertEquals("LARGE_INTERACTION_OR_LIGHTING", hand.getString("reason"))
        assertTrue(hand.getJSONObject("engine_flags").getBoolean("takeout"))

        worker.adopt(10.0, -160.0, "D20", "strong")
        val adopted = sync()
        assertTrue(adopted.getBoolean("second_camera"))
        assertEquals("SECOND_CAMERA", adopted.getJSONObject("result").getString("reason"))
        assertEquals("D20", adopted.getJSONObject("result").getJSONObject("entry").getJSONObject("field").getString("label"))
    }
}

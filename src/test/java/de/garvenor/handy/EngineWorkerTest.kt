/*
 * Drives an EngineWorker directly, with a listener that records the kind and JSON of each answer
 * in got. Every call is answered on the worker's handler thread. So sync posts a latch behind the
 * call and reads the newest answer, which puts each check after its call. The test calibrates
 * before any frame, then feeds one drawn frame, arms and adopts.
 */
package de.garvenor.handy

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What EngineWorker does itself: no frame → NO_CAMERA_FRAME, the upright frame, answers to their callbacks. */
@RunWith(RobolectricTestRunner::class)
class EngineWorkerTest {
    private val got = ArrayList<Pair<String, JSONObject>>()
    /**
     * Rotation 90 is set by a post on the worker's own thread, ahead of anything the test posts
     * later.
     */
    private val worker = EngineWorker(object : EngineWorker.Listener {
        override fun onStep(step: JSONObject, frameToResultMs: Double) { got += "step" to step }
        override fun onCalibration(result: JSONObject) { got += "calibration" to result }
        override fun onAutoCalibration(result: JSONObject) { got += "auto" to result }
        override fun onArmed(result: JSONObject) { got += "armed" to result }
    }).apply { handler.post { rotation = 90 } }
    private val h = CameraStandIn.homography(360.0, 640.0, 1.2, 3.0)
    private val b2i = JSONArray(h.toList())

    /**
     * The handler runs posts in order, so when the latch counts down every earlier job is done;
     * last() throws if nothing has answered yet.
     */
    private fun sync(): Pair<String, JSONObject> {
        val done = CountDownLatch(1)
        worker.handler.post { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return got.last()
    }

    @Test fun withoutAFrameNothingIsMeasuredAndAnswersGoToTheirCallbacks() {
        worker.calibratePrior(b2i)
        val (kind, none) = sync()
        assertEquals("auto", kind)
        assertEquals("NO_CAMERA_FRAME", none.getString("error"))

        val image = CameraStandIn.image(CameraStandIn.draw(Scene(h), 720, 1280), 90, 0)
        worker.handler.post { worker.onFrame(image) }
        assertEquals("step", sync().first)
        // The upright 720×1280 size after the 90° turn, though the sensor image handed in is
        // 1280×720.
        assertArrayEquals(intArrayOf(720, 1280), worker.frameSize())
        worker.arm(b2i, Settings.Detection(240.0, 20.0, true))
        assertEquals("armed", sync().first)
        worker.adopt(10.0, -160.0, "D20", "strong")
        val (adoptedKind, adopted) = sync()
        assertEquals("step", adoptedKind)
        assertEquals("D20", adopted.getJSONObject("result").getJSONObject("entry").getJSONObject("field").getString("label"))
    }
}

package de.garvenor.handy

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineWorkerTest {
    private val got = ArrayList<Pair<String, JSONObject>>()
    private val worker = EngineWorker(object : EngineWorker.Listener {
        override fun onStep(step: JSONObject, frameToResultMs: Double) { got += "step" to step }
        override fun onCalibration(result: JSONObject) { got += "cal" to result }
        override fun onAutoCalibration(result: JSONObject) { got += "auto" to result }
        override fun onArmed(result: JSONObject) { got += "armed" to result }
    }).apply { handler.post { rotation = 90 } }

    private fun sync() { val l = CountDownLatch(1); worker.handler.post { l.countDown() }; l.await(20, TimeUnit.SECONDS) }
    private fun feed(scene: Scene) {
        val img = CameraStandIn.image(CameraStandIn.draw(scene, 720, 1280), 90, 0)
        worker.handler.post { worker.onFrame(img) }; sync()
    }
    private fun last(kind: String) = got.last { it.first == kind }.second

    @Test fun engine() {
        worker.calibrate(1.0, 1.0); sync()
        assertEquals("NO_CAMERA_FRAME", last("cal").getString("error"))
        val h = CameraStandIn.homography(360.0, 640.0, 1.4, 5.0)
        feed(Scene(h))
        assertEquals(listOf(720, 1280), worker.frameSize().toList())
        val tap = NativeEngine.project(h, 8.0, -130.0)
        worker.calibrate(tap[0], tap[1]); sync()
        val cal = last("cal")
        println(cal)
        val b2i = cal.getJSONArray("board_to_image")
        val m = DoubleArray(9) { b2i.getDouble(it) }
        for (i in 0 until 20) {
            val a = i * Math.PI / 10
            val p = NativeEngine.project(m, 170 * Math.cos(a), 170 * Math.sin(a))
            val q = NativeEngine.project(h, 170 * Math.cos(a), 170 * Math.sin(a))
            assertTrue("$i ${p.toList()} ${q.toList()}", Math.hypot(p[0] - q[0], p[1] - q[1]) < 2.0)
        }
        worker.calibrate(10.0, 10.0); sync()
        assertEquals("CLICK_OUTSIDE_BOARD", last("cal").getString("rejection"))
        worker.calibrateUp(-80.0); sync()
        println(last("cal"))
        worker.arm(b2i, Settings.Detection()); sync()
        println(last("armed"))
        val t20 = 0.0 to -103.0
        val t0 = System.nanoTime()
        feed(Scene(h, listOf(t20)))
        println("frame ms " + (System.nanoTime() - t0) / 1e6)
        println(last("step"))
        feed(Scene(h, listOf(t20)))
        println(last("step"))
        feed(Scene(h, listOf(t20, 50.0 to 60.0))); feed(Scene(h, listOf(t20, 50.0 to 60.0)))
        println(last("step"))
        feed(Scene(h, listOf(t20, 50.0 to 60.0), 380.0 to 600.0))
        println(last("step"))
        repeat(5) { feed(Scene(h)); println(last("step").getJSONObject("result").getString("status")) }
        feed(Scene(CameraStandIn.homography(390.0, 660.0, 1.4, 5.0)))
        println(last("step"))
        worker.calibratePrior(b2i); sync()
        println(last("auto"))
        feed(Scene(h, plain = true))
        worker.arm(b2i, Settings.Detection()); sync()
        println(last("armed"))
    }
}

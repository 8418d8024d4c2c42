package de.garvenor.handy

import android.content.ContextWrapper
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J10: two phones in one process, the second camera and the main phone, over HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class SecondPhoneTest {
    private val main = AppHarness()
    private val http = OkHttpClient()
    private val phones = ArrayList<ActivityController<MainActivity>>()

    @After fun close() { phones.forEach { it.pause().stop().destroy() }; main.close() }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { phones += it }.get()

    private fun MainActivity.field(name: String) =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun MainActivity.show(text: String) = main.find(text, prefix = true, view = window.decorView)

    private fun MainActivity.click(text: String) {
        var view: View = show(text) ?: error("kein „$text“")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(100)
    }

    /** Lets this phone's worker finish, then works the UI for [ms]. */
    private fun MainActivity.idle(ms: Long) {
        val worker = field("worker").get(this) as EngineWorker
        for (i in 0..1) {
            val done = CountDownLatch(1)
            worker.handler.post { done.countDown() }
            done.await(30, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (i == 0) ms else 0))
        }
    }

    /** Camera frames of [scene] for the second phone, until [until] holds. */
    private fun MainActivity.frames(scene: Scene, n: Int, until: () -> Boolean = { false }) {
        val worker = field("worker").get(this) as EngineWorker
        for (i in 0 until n) {
            if (until()) return
            val (w, h) = if (worker.rotation % 180 == 90) 720 to 1280 else 1280 to 720
            val image = CameraStandIn.image(CameraStandIn.draw(scene, w, h), worker.rotation, SystemClock.elapsedRealtimeNanos())
            worker.handler.post { try { worker.onFrame(image) } finally { image.close() } }
            idle(33)
        }
    }

    private fun MainActivity.info() = (field("infoText").get(this) as TextView).text.toString()

    private fun get(url: String, token: String) =
        http.newCall(Request.Builder().url(url).header("X-Remote-Token", token).build()).execute()
            .use { it.code to it.body!!.bytes() }

    /** Works both phones (the other one answers on its own threads) until [done] holds. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.nanoTime() + 20_000_000_000
        while (!done() && System.nanoTime() < end) { main.frames(1); Thread.sleep(20) }
        return done()
    }

    @Test fun secondCameraSeesADartTheMainPhoneCountsAfterTheWait() {
        main.calibrated()
        // The switch in the settings makes this phone the second camera; the app then restarts.
        val first = launch()
        first.click("Einstellungen")
        first.click("Dieses Handy ist die Zweitkamera")
        assertTrue(Settings(main.app).secondCamera)
        phones.removeAt(0).pause().stop().destroy()

        val second = launch()
        second.click("Einstellungen")
        assertNotNull(second.show("Am Haupthandy eintragen:"))
        val base = "http://127.0.0.1:${(second.field("remote").get(second) as WebRemote).port}"
        val pin = Settings(main.app).remotePin
        val login = http.newCall(Request.Builder().url("$base/api/login")
            .post(JSONObject().put("pin", pin).toString().toRequestBody()).build()).execute()
        val token = JSONObject(login.body!!.string()).getString("token")
        val idle = JSONObject(String(get("$base/api/cam2", token).second))
        assertEquals("second", idle.getString("role"))
        assertEquals(false, idle.getBoolean("playing"))

        // One process, one set of preferences: the second phone keeps its own from here on.
        val own = object : ContextWrapper(main.app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("zweithandy", mode)
        }
        second.field("settings").set(second, Settings(own).apply {
            this.token = "t"; secondCamera = true; calibration = Settings(main.app).calibration
        })
        Settings(main.app).apply { secondCamera = false; secondAddress = base.removePrefix("http://"); secondPin = pin }

        main.launch()
        main.click("Einstellungen")
        assertTrue(waitFor { main.find("Verbunden · dort noch nicht gestartet") != null })
        main.activity.onBackPressed()
        main.idle(3100)
        assertNotNull(main.find("Verbunden"))

        // Both play; only the second phone sees the dart in the treble 20.
        main.frames(2)
        main.click("Spielen")
        second.onBackPressed()
        second.frames(Scene(main.board), 2)
        second.click("Spielen")
        second.frames(Scene(main.board, listOf(0.0 to -103.0)), 8) { second.info().startsWith("Wurf 1") }
        val seen = JSONObject(String(get("$base/api/cam2", token).second))
        val dart = seen.getJSONArray("darts").getJSONObject(0)
        assertEquals("T20", dart.getString("field"))
        val board = get("$base/api/board.jpg?r=255", token)
        assertEquals(200, board.first)
        assertEquals(0xD8.toByte(), board.second[1])

        // The main phone's own camera gets 2.5 s (wall clock) to see the dart first.
        assertTrue(main.activity.info(), waitFor { main.activity.info().startsWith("Wurf 1: T20 · vom Zweithandy") })
        assertTrue(System.currentTimeMillis() - dart.getLong("seen_ms") >= 2500)
    }
}

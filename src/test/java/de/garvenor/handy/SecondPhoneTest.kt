package de.garvenor.handy

import android.content.ContextWrapper
import android.widget.TextView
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
import org.robolectric.RobolectricTestRunner

/** Two phones in one process, the second camera and the main phone, over HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class SecondPhoneTest {
    private val main = AppHarness()
    /** The phone that becomes the second camera. */
    private val phone = AppHarness()
    private val http = OkHttpClient()

    @After fun close() { phone.close(); main.close() }

    private fun AppHarness.info() = field<TextView>("infoText").text.toString()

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
        phone.launch()
        phone.click("Einstellungen")
        phone.click("Dieses Handy ist die Zweitkamera")
        assertTrue(Settings(main.app).secondCamera)
        phone.close()

        phone.launch()
        phone.click("Einstellungen")
        assertNotNull(phone.find("Am Haupthandy eintragen:", prefix = true))
        val base = "http://127.0.0.1:${phone.field<WebRemote>("remote").port}"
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
        val settings = MainActivity::class.java.getDeclaredField("settings").apply { isAccessible = true }
        settings.set(phone.activity, Settings(own).apply {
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
        phone.activity.onBackPressed()
        phone.frames(2)
        phone.click("Spielen")
        phone.scene = Scene(main.board, listOf(0.0 to -103.0))
        phone.frames(8) { phone.info().startsWith("Wurf 1") }
        val seen = JSONObject(String(get("$base/api/cam2", token).second))
        val dart = seen.getJSONArray("darts").getJSONObject(0)
        assertEquals("T20", dart.getString("field"))
        val board = get("$base/api/board.jpg?r=255", token)
        assertEquals(200, board.first)
        assertEquals(0xD8.toByte(), board.second[1])

        // The main phone's own camera gets 2.5 s (wall clock) to see the dart first.
        assertTrue(main.info(), waitFor { main.info().startsWith("Wurf 1: T20 · vom Zweithandy") })
        assertTrue(System.currentTimeMillis() - dart.getLong("seen_ms") >= 2500)
    }
}

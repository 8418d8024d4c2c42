package de.garvenor.handy

import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J10: two phones in one process, the second camera and the main phone, over HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class SecondPhoneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()
    private val phones = ArrayList<ActivityController<MainActivity>>()

    @After fun close() = phones.forEach { it.pause().stop().destroy() }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { phones += it }.get()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The shown text view starting with [text] (or being it, when [exact]), or null. */
    private fun find(view: View, text: String, exact: Boolean = false): TextView? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString().let { it == text || !exact && it.startsWith(text) }) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text, exact)?.let { return it }
        return null
    }

    private fun click(a: MainActivity, text: String) {
        var view: View = find(a.window.decorView, text) ?: error("kein „$text“")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    /** Works the UI (the other phone answers on its own threads) until [text] shows on [a]. */
    private fun waitFor(a: MainActivity, text: String): TextView? {
        val end = System.nanoTime() + 15_000_000_000
        while (System.nanoTime() < end) {
            find(a.window.decorView, text)?.let { return it }
            idle(100)
            Thread.sleep(20)
        }
        return null
    }

    private fun MainActivity.field(name: String) =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun get(url: String, token: String) =
        http.newCall(Request.Builder().url(url).header("X-Remote-Token", token).build()).execute()
            .use { it.code to it.body!!.string() }

    @Test fun secondCameraAnswersAndTheMainPhoneConnects() {
        Settings(app).token = "t"
        // The switch in the settings makes this phone the second camera; the app then restarts.
        val first = launch()
        click(first, "Einstellungen")
        click(first, "Dieses Handy ist die Zweitkamera")
        assertTrue(Settings(app).secondCamera)
        phones.removeAt(0).pause().stop().destroy()

        val second = launch()
        idle(100)
        click(second, "Einstellungen")
        idle(100)
        assertNotNull(find(second.window.decorView, "Am Haupthandy eintragen:"))
        val port = (second.field("remote").get(second) as WebRemote).port
        val base = "http://127.0.0.1:$port"
        val pin = Settings(app).remotePin
        val login = http.newCall(Request.Builder().url("$base/api/login")
            .post(JSONObject().put("pin", pin).toString().toRequestBody()).build()).execute()
        val token = JSONObject(login.body!!.string()).getString("token")
        val state = JSONObject(get("$base/api/cam2", token).second)
        assertEquals("second", state.getString("role"))
        assertEquals(false, state.getBoolean("playing"))

        // One process, one set of preferences: the second phone keeps its own from here on.
        val own = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("zweithandy", mode)
        }
        second.field("settings").set(second, Settings(own).apply { this.token = "t"; secondCamera = true })
        Settings(app).apply { secondCamera = false; secondAddress = "127.0.0.1:$port"; secondPin = pin }

        val main = launch()
        idle(3100)
        click(main, "Einstellungen")
        assertNotNull(waitFor(main, "Verbunden · dort noch nicht gestartet"))
        main.onBackPressed()
        idle(3100)
        assertNotNull(find(main.window.decorView, "Verbunden", exact = true))
    }
}

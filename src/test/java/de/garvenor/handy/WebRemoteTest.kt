/*
 * Runs the app through AppHarness without a phone session and talks to its WebRemote over loopback
 * HTTP with OkHttp. launch must come first: it clears the token, starts the activity and builds
 * base from the remote's port. send makes the call on another thread while the test thread keeps
 * idling the paused main looper. The app answers on the main thread, so a call made directly on
 * the test thread would wait for an answer that only comes when the looper is idled. One test goes
 * from the served page and font through PIN login, state, refused and accepted actions to a JPEG
 * frame. The other checks refusals and the login lock.
 */
package de.garvenor.handy

import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web remote of the running app, over HTTP on loopback. */
@RunWith(RobolectricTestRunner::class)
class WebRemoteTest {
    private val phone = AppHarness()
    private val app = phone.app
    private val http = OkHttpClient()
    /**
     * Empty until launch sets it; every URL is base plus a path.
     */
    private var base = ""

    @After fun close() = phone.close()

    /** The app, not yet logged in on the phone. */
    private fun launch() {
        Settings(app).token = null
        phone.launch()
        base = "http://127.0.0.1:${phone.field<WebRemote>("remote").port}"
    }

    /** Sends off the main thread while this thread works the paused main looper (the app answers there). */
    private fun send(path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(base + path).apply {
            token?.let { header("X-Remote-Token", it) }
            body?.let { post(it.toString().toRequestBody()) }
        }.build()
        val reply = CompletableFuture.supplyAsync {
            http.newCall(request).execute().use { it.code to it.body!!.string() }
        }
        // Polls for at most ten seconds, then get allows one more second and throws if the reply
        // is still missing.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!reply.isDone && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply.get(1, TimeUnit.SECONDS)
    }

    private fun login(pin: String) = send("/api/login", JSONObject().put("pin", pin))

    @Test fun browserLogsInWithThePinSeesTheStateAndActs() {
        launch()
        val page = send("/")
        assertEquals(200, page.first)
        // The page text matches the remote.html asset exactly.
        assertEquals(app.assets.open("remote.html").bufferedReader().readText(), page.second)
        assertEquals(200, send("/fonts/Orbitron.ttf").first)

        val (code, answer) = login(Settings(app).remotePin)
        assertEquals(200, code)
        val token = JSONObject(answer).getString("token")
        val state = JSONObject(send("/api/state", token = token).second)
        assertEquals("STARTING", state.getString("mode"))
        assertEquals(false, state.getBoolean("diagnostics"))

        // Before the phone's own login every action is refused.
        val diagnostics = JSONObject().put("action", "diagnostics").put("on", true)
        val refused = JSONObject(send("/api/action", diagnostics, token).second)
        assertEquals(false, refused.getBoolean("ok"))
        assertEquals("Bitte zuerst in der App am Handy anmelden", refused.getString("message"))

        // With a session token and diagnostics consent stored, the same action is accepted.
        Settings(app).token = "sitzung"
        Settings(app).diagnosticsConsent = true
        val done = JSONObject(send("/api/action", diagnostics, token).second)
        assertEquals(true, done.getBoolean("ok"))
        assertEquals("Diagnose-Berichte an (Fernbedienung).", done.getString("message"))
        assertTrue(JSONObject(send("/api/state", token = token).second).getBoolean("diagnostics"))
        // One drawn camera frame gives frame.jpg something to encode; its second byte 0xD8 is that
        // of the JPEG start marker.
        phone.frames(1)
        val frame = http.newCall(Request.Builder().url("$base/api/frame.jpg?w=640").header("X-Remote-Token", token).build())
            .execute().use { it.body!!.bytes() }
        assertEquals(0xD8.toByte(), frame[1])
    }

    @Test fun wrongPinsAreRefusedAndFiveLockTheLogin() {
        launch()
        // Without a token, or with an unknown one, state is refused with 401.
        assertEquals(401, send("/api/state").first)
        assertEquals(401, send("/api/state", token = "erfunden").first)
        val pin = Settings(app).remotePin
        // Picks a six-digit PIN sure to differ from the real one.
        val wrong = if (pin == "111111") "222222" else "111111"
        // A right PIN clears the count; five wrong ones in a row lock even the right one out.
        repeat(4) { assertEquals(403, login(wrong).first) }
        assertEquals(200, login(pin).first)
        repeat(5) { assertEquals(403, login(wrong).first) }
        val locked = login(pin)
        assertEquals(429, locked.first)
        assertEquals("Zu viele Versuche – bitte 1 Minute warten", JSONObject(locked.second).getString("error"))
    }
}

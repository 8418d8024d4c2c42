/*
 * Polls a second phone over HTTP on a background daemon thread and reports its state to a
 * Listener. It logs in with the PIN to get a token, then requests /api/cam2 about every 300 ms and
 * turns each reply or failure into a listener call. configure must supply an address and PIN
 * before any request is made. Fields are volatile because the poll thread and callers of boardJpeg
 * or rawJpeg read them from different threads. The two JPEG fetches run only while the last poll
 * found the peer in the "second" role.
 */
package de.garvenor.handy

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client zum zweiten Smartphone (die andere Kamera).
 *
 * Ohne Port in der Zieladresse wird Port 8180 angenommen.
 *
 * Wir melden uns mit der PIN an ([POST /api/login]) und pollen danach [GET /api/cam2]
 * für den Zustand des Zweithandys.
 */
class SecondCamera(private val listener: Listener) {

    /** Ergebnis eines Poll-Stosses: Sicht des Zweithandys oder Fehlermeldung. */
    interface Listener {
        /**
         * Invoked on the polling thread; state is null whenever text is an error or a wrong-role
         * notice.
         */
        fun onSecondState(state: JSONObject?, text: String)
    }

    /**
     * The two-second timeouts bound how long one poll or one JPEG fetch can block.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    @Volatile private var base = ""        // "http://host:port"
    @Volatile private var pin = ""
    @Volatile private var token: String? = null
    @Volatile private var running = false
    @Volatile var connected = false
        private set

    private var thread: Thread? = null

    val configured: Boolean get() = base.isNotEmpty() && pin.isNotEmpty()

    fun configure(address: String, pin: String) {
        val a = address.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        base = if (a.isEmpty()) "" else "http://" + if (a.contains(':')) a else "$a:${WebRemote.PORT}"
        this.pin = pin.trim()
        // Dropping the token forces a fresh login against the new target on the next pass.
        token = null
        connected = false
    }

    fun start() {
        // A second start call while running creates no extra thread.
        if (running) return
        running = true
        thread = Thread({ loop() }, "vision180-second").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        // The interrupt cuts short a sleep so the loop can exit; an HTTP call already running may
        // still finish first.
        thread?.interrupt()
        thread = null
    }

    private fun login(): Boolean {
        val body = JSONObject().put("pin", pin).toString()
            .toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$base/api/login").post(body).build())
            .execute().use { resp ->
                if (resp.isSuccessful) {
                    // A missing or empty token gives null, so login returns false and loop raises
                    // "Keine Anmeldung".
                    token = JSONObject(resp.body?.string().orEmpty()).optString("token")
                        .ifEmpty { null }
                    return token != null
                }
                // Uses the server's "error" text if the body parses as JSON, otherwise a message
                // with the status code.
                val err = runCatching { JSONObject(resp.body?.string().orEmpty()).optString("error") }
                    .getOrDefault("")
                throw IllegalStateException(err.ifEmpty { "Anmeldung abgelehnt (${resp.code})" })
            }
    }

    private fun get(path: String): Response? {
        // Without a token there is no request, and the caller gets null.
        val t = token ?: return null
        return http.newCall(Request.Builder().url("$base$path").header("X-Remote-Token", t).build())
            .execute()
    }

    private fun loop() {
        while (running) {
            try {
                if (!configured) { connected = false; Thread.sleep(1000); continue }
                if (token == null && !login()) throw IllegalStateException("Keine Anmeldung")

                get("/api/cam2")?.use { resp ->
                    if (resp.code == 401) { token = null; return@use }
                    if (!resp.isSuccessful) throw IllegalStateException("Zweithandy antwortet mit ${resp.code}")
                    val j = JSONObject(resp.body?.string().orEmpty())
                    // Three outcomes: the peer is locked, it has some other role, or it is the
                    // second camera; only the last sets connected.
                    if (j.optString("role") == "locked") {
                        connected = false
                        listener.onSecondState(null, "Zweithandy ist nicht angemeldet \u2013 dort zuerst einloggen")
                    } else if (j.optString("role") != "second") {
                        connected = false
                        listener.onSecondState(null, "Das andere Handy ist nicht als Zweitkamera eingestellt")
                    } else {
                        connected = true
                        listener.onSecondState(j, if (j.optBoolean("playing")) "Verbunden · erkennt mit"
                        else "Verbunden · dort noch nicht gestartet")
                    }
                }
                // After a 401 the token is cleared and the next pass logs in again.
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                connected = false
                listener.onSecondState(null, "Zweithandy nicht erreichbar: ${e.message ?: e.javaClass.simpleName}")
                // A two-second pause after each failure; runCatching swallows an interrupt here,
                // and the loop then ends on the running check.
                runCatching { Thread.sleep(2000) }
            }
        }
    }

    /** Das Scheiben-JPEG des Zweithandys. Fehler → null. */
    fun boardJpeg(radiusMm: Double): ByteArray? {
        // connected reflects the most recent poll, so no request is made once the peer was lost.
        if (!connected) return null
        // The radius is truncated to whole millimetres, e.g. 12.7 becomes r=12.
        return runCatching {
            get("/api/board.jpg?r=${radiusMm.toInt()}")?.use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        }.getOrNull()
    }

    /** Live-Kamerabild des Zweithandys als JPEG. Fehler → null. */
    fun rawJpeg(): ByteArray? {
        if (!connected) return null
        return runCatching {
            get("/api/frame.jpg?w=1280")?.use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        }.getOrNull()
    }
}

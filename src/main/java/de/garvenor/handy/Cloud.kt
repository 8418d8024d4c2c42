/*
 * Keeps a logged-in cloud session and, on board devices, a WebSocket that carries board state,
 * remote engine commands, media commands and outbox deliveries. Work that changes state is posted
 * to one single-threaded scheduled executor: public methods hand tasks to it, and WebSocket
 * callbacks re-post onto it and drop events whose captured generation no longer equals socketId.
 * tick runs every 100 ms. It restores or heartbeats the session, reports pairing presence,
 * connects or times out the socket, resends state, and drives one outbox item at a time until a
 * matching v180_ack arrives. Status changes go through publish, which stamps authentication and
 * username before notifying the listener.
 */
package de.garvenor.handy

import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/// Cloud connection: login/heartbeat, board socket, and outbox delivery.
/// A single worker owns sockets and delivery state.
class Cloud(
    private val settings: Settings,
    private val outbox: Outbox,
    private val appVersion: String,
    private val listener: Listener,
    private val boardDevice: Boolean = true,
) {
    /**
     * The HTTPS calls and the board WebSocket both build their URLs from this host.
     */
    companion object {
        const val HOST = "software.acmeboard.example"
    }

    /**
     * Every call into this listener is made from the cloud worker thread, inside tick, receive,
     * login or the lazy media setup.
     */
    interface Listener {
        /**
         * The first object is sent as "state" and the second as "cam_state". tick compares their
         * toString forms to detect changes.
         */
        fun boardState(): Pair<JSONObject, JSONObject>
        /**
         * Called for set_miss_surround and set_diagnostic_reports, and only when the message
         * carries "enabled".
         */
        fun onServerSetting(type: String, enabled: Boolean)
        /**
         * Called only after the request id, expiry and empty-board checks pass and an "accepted"
         * reply has been sent. The app reports the outcome through commandResult.
         */
        fun onRemoteCommand(id: String, action: String)
        /**
         * Receives each status after publish has overwritten authenticated and possibly username.
         */
        fun onCloudStatus(status: Status)
        /// Source for the board's media fanout.
        fun mediaSource(): BoardMedia.Source
        /// This device joined a main board as second camera.
        fun onSecondDetected()
        /// This device's pairing role and its reachable companion address.
        fun pairInfo(): JSONObject
        /// Peers the cloud reports for this board.
        fun onPeers(peers: JSONArray)
    }

    /**
     * publish recomputes authenticated from token and owner, so a value given here for that field
     * never reaches the listener as given.
     */
    data class Status(
        val authenticated: Boolean = false,
        val connected: Boolean = false,
        val gameConnected: Boolean = false,
        val username: String = "",
        val text: String = "Nicht angemeldet",
        val pending: Int = 0,
        val lastDelivery: String = "",
        val transferRequired: Boolean = false,
        val takenOver: Boolean = false,
    )

    /// Board identity: the same hardware id the handy reports to the cloud
    val board: String get() = settings.hardwareId

    /**
     * Carries the HTTP code so callers can treat 401, 403 and 409 as session loss, and 409 at
     * login as a request to transfer.
     */
    private class HttpFailure(val code: Int, message: String) : Exception(message)

    /**
     * The single outbox item awaiting acknowledgement. started measures its total age and lastSend
     * the time of the latest transmission, both in nanoTime.
     */
    private class Flight(val item: Outbox.Item) {
        val started = System.nanoTime()
        var lastSend = 0L

        /**
         * True before the first send and then every 1.5 s. For example, an item first sent at t=0
         * is resent near 1.5 s, 3.0 s and so on, subject to the 100 ms tick.
         */
        fun due(): Boolean =
            lastSend == 0L || System.nanoTime() - lastSend >= 1_500_000_000L

        /**
         * After 15 s without an ack, tick fails the socket. That leaves room for about ten sends
         * (0, 1.5 … 13.5 s).
         */
        fun expired(): Boolean = System.nanoTime() - started >= 15_000_000_000L
    }

    /**
     * Redirects are off, so requests stay on HOST. With pingInterval set, OkHttp pings the
     * WebSocket and fails it when pongs stop. BoardMedia reuses this client.
     */
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .pingInterval(10, TimeUnit.SECONDS)
            .build()
    /**
     * This single thread owns the socket, flight, timers and status. Tasks run in submission
     * order, so a login queued after a logout runs after it.
     */
    private val exec: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "acmeboard-cloud") }
    /**
     * Random per Cloud instance and sent as transportSession in every auth, so reconnects from one
     * instance present the same value.
     */
    private val session = UUID.randomUUID().toString()
    /**
     * Created on first access from tick, receive or closeSocket, which is when
     * listener.mediaSource() is first called.
     */
    private val media by lazy { BoardMedia(http, HOST, listener.mediaSource()) }
    /**
     * Holds media commands that arrive before auth_ok. At most 32 are kept; they are replayed
     * after the grant and cleared by closeSocket.
     */
    private val pendingMedia = ArrayList<JSONObject>()

    /**
     * Volatile because close writes it from the caller's thread. tick does nothing once it is
     * false.
     */
    @Volatile private var running = false
    /**
     * Volatile because currentToken and usableContext read it off the worker thread. A non-null
     * token together with a non-empty owner means a confirmed session.
     */
    @Volatile private var token: String? = null
    @Volatile private var owner = ""
    private var username = ""
    private var socket: WebSocket? = null
    /**
     * Generation counter. connect increments and captures it, and closeSocket increments it again,
     * so callbacks from any earlier socket compare unequal and are dropped.
     */
    private var socketId = 0
    /**
     * Set only by a valid auth_ok. It gates state pushes, engine commands, media commands and
     * deliveries.
     */
    private var granted = false
    /**
     * Non-zero once a board_transport_context arrived on the current socket. Outbox delivery waits
     * for it.
     */
    private var contextAt = 0L
    private var contextSentAt = 0L
    /**
     * authAt drives the 10 s grant deadline and seenAt the 30 s silence deadline. Both start when
     * connect runs.
     */
    private var authAt = 0L
    private var seenAt = 0L
    /**
     * accept sets this to the current time, so the first heartbeat comes 30 s after login or
     * restore.
     */
    private var heartbeatAt = 0L
    /**
     * Earliest nanoTime for the next connect, or for the next restore while owner is empty. fail
     * sets it 2 s ahead, and the restore retry path 10 s ahead.
     */
    private var reconnectAt = 0L
    private var pairAt = 0L
    private var flight: Flight? = null
    /**
     * JSON text last sent. connect clears both, so the first granted tick resends state and cams.
     */
    private var lastState: String? = null
    private var lastCams: String? = null
    private var stateSentAt = 0L
    /**
     * JSONObject.NULL means no game or turn. Server values are stored as received.
     */
    private var game: Any = JSONObject.NULL
    private var turn: Any = JSONObject.NULL
    /**
     * Time of the last context message. usableContext refuses a context older than 5 s.
     */
    private var gameAt = 0L
    private var status = Status()

    /// The session token, only while a user is logged in.
    fun currentToken(): String? {
        // Reads token once so the check and the returned value agree.
        val current = token
        return if (current != null && owner.isNotEmpty()) current else null
    }

    fun start() {
        running = true
        // Fixed delay of 100 ms. Exceptions are caught inside the task because a scheduled
        // executor stops repeating a periodic task once it throws.
        exec.scheduleWithFixedDelay(
            { runCatching { tick() }.onFailure { fail(it.message ?: it.toString()) } },
            0,
            100,
            TimeUnit.MILLISECONDS,
        )
        // Queued behind the first tick, which returns at once while token is still null.
        exec.execute { settings.token?.let(::restore) }
    }

    fun login(user: String, password: String, forceTransfer: Boolean) {
        exec.execute {
            // copy keeps the pending count and last delivery while only the text changes.
            publish(status.copy(text = "Anmeldung …", transferRequired = false))
            try {
                // On a board device, join a main board that is already
                // connected with the same hardware id as second camera.
                if (boardDevice && !forceTransfer && secondCameraWanted(user, password)) return@execute
                val body = if (boardDevice) {
                    JSONObject()
                        .put("username", user)
                        .put("password", password)
                        .put("hardware_id", board)
                        .put("app_version", appVersion)
                        .put("client_type", "desktop")
                        .put("force_desktop_transfer", forceTransfer)
                } else {
                    // Phones log in as camera clients without a hardware id.
                    JSONObject()
                        .put("username", user)
                        .put("password", password)
                        .put("app_version", appVersion)
                        .put("client_type", "phone-camera")
                }
                val response = post("/api/login", body, null)
                val sessionToken = response.optString("token")
                // error throws IllegalStateException, which the generic catch turns into an
                // "Anmeldung: …" status.
                if (sessionToken.isEmpty()) {
                    error("Anmeldung ohne Sitzungstoken")
                }
                // accept throws for inactive or locked users, so the username is saved only for an
                // accepted session.
                accept(response, sessionToken)
                settings.username = user
            } catch (failure: HttpFailure) {
                // A fresh Status drops pending and lastDelivery. transferRequired on 409 lets the
                // caller retry with forceTransfer set.
                publish(
                    Status(
                        text = failure.message ?: "Anmeldung abgelehnt",
                        transferRequired = failure.code == 409,
                    ),
                )
            } catch (exception: Exception) {
                publish(Status(text = "Anmeldung: ${exception.message}"))
            }
        }
    }

    /// Join the running main board as an additional camera when the cloud
    /// reports a main peer with the same hardware id. Returns true
    /// when the second-camera role was taken over.
    private fun secondCameraWanted(user: String, password: String): Boolean = runCatching {
        val login = JSONObject()
            .put("username", user)
            .put("password", password)
            .put("app_version", appVersion)
            .put("client_type", "phone-camera")
        val response = post("/api/login", login, null)
        val sessionToken = response.optString("token")
        if (sessionToken.isEmpty()) return@runCatching false
        // Only a peer with the main role makes this device a second camera.
        val peers = get("/api/phone-pair/peers?hardware_id=" +
            URLEncoder.encode(board, "UTF-8"), sessionToken)
            .optJSONArray("peers") ?: return@runCatching false
        // Entries that are not JSON objects are skipped. Only an exact "main" role counts.
        val mainPresent = (0 until peers.length()).any {
            peers.optJSONObject(it)?.optString("role") == "main"
        }
        if (!mainPresent) return@runCatching false
        // The phone-camera token from the first request becomes this device's session.
        accept(response, sessionToken)
        settings.username = user
        listener.onSecondDetected()
        true
    }.getOrDefault(false)

    private fun get(path: String, bearer: String): JSONObject {
        val request = Request.Builder()
            .url("https://$HOST$path")
            .header("Authorization", "Bearer $bearer")
            .build()
        // The body is read before the status check and truncated to 1 MiB characters. Unparseable
        // text becomes an empty object, so callers see missing fields rather than an exception.
        return http.newCall(request).execute().use { response ->
            val text = (response.body?.string() ?: "").take(1024 * 1024)
            if (!response.isSuccessful) throw HttpFailure(response.code, "HTTP ${response.code}")
            runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        }
    }

    /// Announce this device's companion role and address to the cloud and
    /// hand the peer list back to the listener.
    private fun reportPresence(bearer: String) {
        // The role defaults to "main". A "second" role without a url sends nothing, and the
        // listener's peers stay unchanged.
        val info = listener.pairInfo()
        val body = JSONObject()
            .put("hardware_id", board)
            .put("role", info.optString("role", "main"))
            .put("app_version", appVersion)
        if (info.optString("role") == "second") {
            val url = info.optString("url")
            if (url.isEmpty()) return
            body.put("url", url).put("pin", info.optString("pin"))
        }
        // Errors propagate. tick wraps this call in runCatching.
        val response = post("/api/phone-pair/presence", body, bearer)
        listener.onPeers(response.optJSONArray("peers") ?: JSONArray())
    }

    /**
     * Clearing settings.token keeps the next start from restoring this session. The fresh Status
     * is published unauthenticated because token is null.
     */
    fun logout() {
        exec.execute {
            settings.token = null
            token = null
            owner = ""
            username = ""
            closeSocket()
            publish(Status())
        }
    }

    /// Game context for delivery, only while it is at most five seconds old.
    fun usableContext(): CloudProtocol.Context? {
        // Example: a context received 4 s ago is returned, one from 6 s ago gives null. tick
        // requests a context every second while granted, so it stays fresh while the socket is up.
        val currentToken = token
        val now = System.nanoTime()
        return if (currentToken != null && owner.isNotEmpty() &&
            game != JSONObject.NULL && turn != JSONObject.NULL && gameAt != 0L &&
            now - gameAt <= 5_000_000_000L
        ) {
            CloudProtocol.Context(owner, board, game, turn)
        } else {
            null
        }
    }

    fun enqueue(ctx: CloudProtocol.Context, dartId: String, revision: Int, kind: String, data: JSONObject) {
        // Uses wall-clock milliseconds as the envelope time. tick picks the stored payload up
        // later through outbox.next.
        val payload = CloudProtocol.envelope(ctx, dartId, revision, kind, data, System.currentTimeMillis())
        outbox.enqueue(ctx.owner, ctx.board, payload)
    }

    /**
     * Blocks the caller until the worker has run usableContext. It must not be called from the
     * worker thread itself, because get() would wait on a task queued behind the caller.
     */
    fun contextSnapshot(): CloudProtocol.Context? = exec.submit(Callable { usableContext() }).get()

    fun commandResult(id: String, action: String, ok: Boolean, message: String) {
        exec.execute {
            // The result is stored under owner so that a repeated requestId is answered from
            // claimCommand. send drops it when no socket is open.
            val response = reply(id, action, if (ok) "completed" else "failed", message)
            if (owner.isNotEmpty()) outbox.finishCommand(owner, id, response)
            send(response)
        }
    }

    fun close() {
        // closeSocket is queued before shutdown and still runs. Periodic ticks stop after shutdown
        // under the default executor policy.
        running = false
        exec.execute { closeSocket() }
        exec.shutdown()
    }

    /**
     * Confirms a saved token with a heartbeat. 401, 403 and 409 discard it; other HTTP errors and
     * IOExceptions keep it with owner empty, so tick retries every 10 s. Any other exception,
     * including accept's rejection of an inactive user, clears it.
     */
    private fun restore(saved: String) {
        publish(status.copy(text = "Sitzung wird geprüft …"))
        try {
            // Mobile devices are not board-bound and have no hardware id.
            val response = post("/api/heartbeat", heartbeatBody(), saved)
            // The heartbeat may return a rotated token. Without one, the saved token stays.
            accept(response, response.optString("session_token").ifEmpty { saved })
        } catch (failure: HttpFailure) {
            if (failure.code in setOf(401, 403, 409)) {
                settings.token = null
                token = null
            } else {
                token = saved
            }
            publish(
                Status(
                    text =
                        "Bitte anmelden – die gespeicherte Sitzung gilt nicht mehr " +
                            "(${failure.message}). Diagnose wird bis dahin lokal gespeichert.",
                    takenOver = failure.code in setOf(401, 403, 409),
                ),
            )
        } catch (exception: IOException) {
            token = saved
            publish(status.copy(text = "Cloud nicht erreichbar: ${exception.message}"))
        } catch (exception: Exception) {
            token = null
            publish(Status(text = "Anmeldung: ${exception.message}"))
        }
    }

    /**
     * owner is set before token and publish comes last, so the published status is authenticated.
     * An inactive or locked user removes the stored token and throws before either is set.
     */
    private fun accept(response: JSONObject, sessionToken: String) {
        val user = response.optJSONObject("user") ?: error("Antwort ohne Benutzer")
        if (user.optString("status") != "active" || response.optBoolean("locked")) {
            settings.token = null
            error("Benutzer ist nicht freigeschaltet")
        }
        // The id may arrive as a number or a string. A missing value, or the text "null", throws.
        owner = user.opt("id")?.toString()?.takeIf { it.isNotEmpty() && it != "null" } ?: error("Benutzerkennung fehlt")
        username = user.optString("username")
        token = sessionToken
        settings.token = sessionToken
        heartbeatAt = System.nanoTime()
        publish(Status(authenticated = true, username = username, text = "Angemeldet · Cloud wird verbunden …"))
    }

    /// Board devices send their hardware id; phones send only
    /// app_version + client_type.
    private fun heartbeatBody(): JSONObject = if (boardDevice) {
        JSONObject().put("hardware_id", board).put("app_version", appVersion).put("client_type", "desktop")
    } else {
        JSONObject().put("app_version", appVersion).put("client_type", "phone-camera")
    }

    /**
     * The error body is still parsed so the server's "error" text can appear in the status, with
     * the code appended.
     */
    private fun post(path: String, body: JSONObject, bearer: String?): JSONObject {
        val request =
            Request.Builder()
                .url("https://$HOST$path")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
        .build()
        return http.newCall(request).execute().use { response ->
            val text = (response.body?.string() ?: "").take(1024 * 1024)
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                throw HttpFailure(response.code, json.optString("error").ifEmpty { "Anmeldung oder Freigabe abgelehnt" } + " (HTTP ${response.code})")
            }
            json
        }
    }

    /**
     * Steps run in order: session checks, presence, then socket work, which runs on board devices
     * only.
     */
    private fun tick() {
        if (!running) return
        val currentToken = token ?: return
        val now = System.nanoTime()
        // A token without an owner means the session is unconfirmed after a network or server
        // error, so restore is retried at most every 10 s.
        if (owner.isEmpty()) {
            if (now >= reconnectAt) {
                reconnectAt = now + 10_000_000_000L
                restore(currentToken)
            }
            return
        }

        // Heartbeat: token refresh and lock check
        if (now - heartbeatAt >= 30_000_000_000L) {
            // Advanced before the call, so a failing heartbeat is not retried until 30 s later.
            heartbeatAt = now
            try {
                val response = post("/api/heartbeat", heartbeatBody(), currentToken)
                // A response without a user object compares null against "active" and is treated
                // as locked.
                if (response.optBoolean("locked") || response.optJSONObject("user")?.optString("status") != "active") {
                    settings.token = null
                    token = null
                    closeSocket()
                    publish(Status(text = "Sitzung gesperrt"))
                    return
                }
                response.optString("session_token").takeIf { it.isNotEmpty() }?.let {
                    token = it
                    settings.token = it
                }
            } catch (failure: HttpFailure) {
                // Other errors fall through to the empty catch, so a network blip keeps the
                // session.
                if (failure.code in setOf(401, 403, 409)) {
                    settings.token = null
                    token = null
                    closeSocket()
                    publish(
                        Status(
                            text =
                                "Abgemeldet: Dein Konto wird jetzt auf einem anderen " +
                                    "Board-Gerät (z. B. Board-PC) genutzt. Erkennung läuft " +
                                    "weiter, aber Würfe gehen nicht ins Web; Diagnose wird " +
                                    "lokal gespeichert. Neu anmelden oder ein anderes Konto nutzen.",
                            takenOver = true,
                        ),
                    )
                    return
                }
            } catch (_: Exception) {
            }
        }

        // Runs on phones and boards alike every 15 s. Failures are ignored.
        if (now - pairAt >= 15_000_000_000L) {
            pairAt = now
            runCatching { reportPresence(currentToken) }
        }

        // Phones stop here: they never open the board socket.
        if (!boardDevice) return
        if (socket == null) {
            if (now >= reconnectAt) connect(currentToken)
            return
        }
        // Checks run in order: grant within 10 s of connect, any message within 30 s, then the
        // flight age. Each failure reconnects after 2 s.
        if (!granted && now - authAt > 10_000_000_000L) return fail("Cloud-Freigabe fehlt")
        if (now - seenAt > 30_000_000_000L) return fail("Cloud antwortet nicht")
        if (flight?.expired() == true) return fail("Cloud bestätigt den Wurf nicht · Verbindung wird erneuert")
        if (!granted) return

        // Keep the media lane on the current session token.
        media.updateToken(currentToken)

        // Ask for the transport context again every second.
        if (now - contextSentAt >= 1_000_000_000L) {
            send(JSONObject().put("type", "board_transport_context"))
            contextSentAt = now
        }

        val (state, cams) = listener.boardState()
        val stateJson = state.toString()
        // State goes out on change or at least every second. Cams are compared only when state is
        // sent, so a cam-only change waits at most for the next one-second resend.
        if (stateJson != lastState || now - stateSentAt >= 1_000_000_000L) {
            send(JSONObject().put("type", "state").put("data", state))
            val camsJson = cams.toString()
            if (camsJson != lastCams) {
                send(JSONObject().put("type", "cam_state").put("data", cams))
                lastCams = camsJson
            }
            lastState = stateJson
            stateSentAt = now
        }

        // Delivery needs a context on this socket, and then keeps only one item in flight.
        if (contextAt != 0L) {
            if (flight == null) flight = outbox.next(owner, board)?.let(::Flight)
            flight?.let { current ->
                if (current.due()) {
                    send(current.item.payload)
                    // Marked on every resend, not only the first.
                    outbox.markSent(current.item)
                    current.lastSend = System.nanoTime()
                }
            }
        }
        val pending = outbox.pending(owner, board)
        // Published only when the count changes, so the listener is not called on every tick.
        if (pending != status.pending) publish(status.copy(pending = pending))
    }

    private fun connect(token: String) {
        // Per-socket state is reset before the new socket exists, so nothing from the old
        // connection leaks into it.
        val generation = ++socketId
        granted = false
        contextAt = 0L
        flight = null
        lastState = null
        lastCams = null
        // The auth and silence timeouts start with the connection attempt.
        authAt = System.nanoTime()
        seenAt = authAt
        publish(status.copy(connected = false, gameConnected = false, text = "Cloud wird verbunden …"))
        socket =
            http.newWebSocket(
                Request.Builder().url("wss://$HOST/ws/board").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        exec.execute {
                            // The main socket authenticates without a grant. The grant from
                            // auth_ok is later used only for the media lane.
                            if (generation == socketId) send(auth(token, null))
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        exec.execute {
                            if (generation == socketId) {
                                // A message that fails to parse or handle fails the socket and
                                // reconnects 2 s later.
                                runCatching { receive(JSONObject(text)) }
                                    .onFailure { fail(it.message ?: "Cloud-Nachricht ungültig") }
                            }
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        // Close events of a socket already closed by closeSocket are ignored,
                        // because socketId moved on.
                        exec.execute { if (generation == socketId) fail("Cloud-Verbindung geschlossen") }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        exec.execute { if (generation == socketId) fail("Cloud-Verbindung nicht verfügbar: ${t.message}") }
                    }
                },
            )
    }

    private fun auth(token: String, grant: String?): JSONObject =
        JSONObject()
            .put("type", "auth")
            .put("token", token)
            .put("appVersion", appVersion)
            .put("clientKind", "android-phone")
            .put("transportOwner", "board")
            .put("transportOnly", true)
            .put("transportCapabilities", JSONArray().put("board-service-v1").put("media-fanout-v1"))
            .put("transportSession", session)
            .apply { grant?.let { put("transportGrant", it) } }

    private fun isMediaCommand(type: String): Boolean =
        type in setOf(
            "start_stream", "stop_stream",
            "start_warped_stream", "stop_warped_stream",
            "start_media_stream", "stop_media_stream",
            "get_frame", "get_warped_frame", "snapshot_warped_all",
        )

    /**
     * Any message, recognised or not, resets the silence timer.
     */
    private fun receive(msg: JSONObject) {
        seenAt = System.nanoTime()
        val type = msg.optString("type")
        // Media fanout belongs to the board transport: answer it regardless
        // of whether the web game context is connected.
        if (isMediaCommand(type)) {
            // The 33rd and later pre-grant media commands are dropped.
            if (!granted) {
                if (pendingMedia.size < 32) pendingMedia.add(msg)
            } else {
                // media.command may return a reply, which goes back over the board socket.
                media.command(msg)?.let(::send)
            }
            return
        }
        when (type) {
            "auth_ok" -> {
                val grant = msg.optString("boardTransportGrant")
                // Requires transport version 1 and a non-empty grant. Anything else fails the
                // socket.
                if (msg.optInt("boardTransportVersion") != 1 || grant.isEmpty()) {
                    return fail("Cloud hat diesen Client nicht freigegeben")
                }
                granted = true
                token?.let { media.start(auth(it, grant)) }
                send(JSONObject().put("type", "board_transport_context"))
                contextSentAt = System.nanoTime()
                // Buffered commands are replayed in arrival order, after the media lane has
                // started.
                pendingMedia.forEach { media.command(it)?.let(::send) }
                pendingMedia.clear()
                publish(status.copy(connected = true, text = "Angemeldet · warte auf Web-Spiel"))
            }
            "auth_error" -> fail("Cloud-Freigabe: ${msg.optString("reason", "abgelehnt")}")
            "board_transport_context" -> {
                // contextAt is set even when gameSessionId is absent, so queued items are
                // delivered while no game runs.
                if (!granted) return
                game = msg.opt("gameSessionId") ?: JSONObject.NULL
                turn = msg.opt("turnId") ?: JSONObject.NULL
                contextAt = System.nanoTime()
                gameAt = contextAt
                val connectedToGame = game != JSONObject.NULL
                // Publishes only on a game-state change or the first context, not on every
                // one-second reply.
                if (connectedToGame != status.gameConnected || !status.connected) {
                    publish(
                        status.copy(
                            connected = true,
                            gameConnected = connectedToGame,
                            text = if (connectedToGame) "Mit Web-Spiel verbunden" else "Angemeldet · warte auf Web-Spiel",
                        ),
                    )
                }
            }
            "get_state" -> if (granted) send(JSONObject().put("type", "state").put("data", listener.boardState().first))
            "get_cam_state" -> if (granted) send(JSONObject().put("type", "cam_state").put("data", listener.boardState().second))
            "set_miss_surround", "set_diagnostic_reports" -> {
                // Server setting notification: {"type": X, "enabled": bool}
                if (msg.has("enabled")) listener.onServerSetting(msg.optString("type"), msg.optBoolean("enabled"))
                return
            }
            "engine_stop", "engine_start", "engine_reset", "engine_calibrate" -> {
                // Unhandled types fall out of the when and are ignored.
                if (granted) command(msg)
                return
            }
            "v180_ack" -> {
                if (!granted) return
                val current = flight ?: return
                // A null from ackStatus means the ack does not match this payload. The flight then
                // stays and keeps resending.
                val status = CloudProtocol.ackStatus(current.item.payload, msg) ?: return
                outbox.acknowledge(current.item, status)
                val data = current.item.payload.optJSONObject("data")
                val segment = data?.optString("segment")?.takeIf { it.isNotEmpty() }
                    ?: data?.optString("event").orEmpty()
                // lastDelivery reads "<kind> <segment>: <status>", plus " (<reason>)" when a
                // reason is given. The segment falls back to the data's event.
                publish(
                    this.status.copy(
                        text = if (status == "rejected") "Wurf benötigt Prüfung in der Cloud" else this.status.text,
                        lastDelivery = "${current.item.kind} $segment: $status" +
                            msg.optString("reason").takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty(),
                    ),
                )
                // Clearing the flight lets the next tick take the next outbox item.
                flight = null
                return
            }
        }
    }

    private fun command(msg: JSONObject) {
        val kind = msg.optString("type")
        val action = kind.removePrefix("engine_")
        val id = msg.optString("requestId")
        // The id must be 1 to 80 characters, ASCII only, letters, digits or hyphens. Since &&
        // binds before ||, a non-ASCII letter fails too. Failure replies echo the id as given.
        if (id.isEmpty() || id.length > 80 || id.any { !it.isLetterOrDigit() && it != '-' || it.code >= 128 }) {
            return send(reply(id, action, "failed", "REQUEST_ID_REQUIRED"))
        }
        val expiresAt = msg.optLong("expiresAt", 0L)
        val now = System.currentTimeMillis()
        // The expiry is epoch milliseconds and must lie in the next 120 s. Example: with
        // now=1,000,000, an expiresAt of 1,150,000 is 150 s ahead and is rejected.
        if (expiresAt <= now || expiresAt > now + 120_000) {
            return send(reply(id, action, "failed", "COMMAND_EXPIRED_OR_CLOCK_MISMATCH"))
        }
        if (action in setOf("reset", "calibrate") && !msg.optBoolean("emptyConfirmed")) {
            return send(reply(id, action, "failed", "EMPTY_BOARD_CONFIRMATION_REQUIRED"))
        }
        // A stored result from claimCommand is resent as the command result, and the listener is
        // not called again for that id.
        outbox.claimCommand(owner, id, action)?.let { completed ->
            return send(completed.put("type", "board_command_result").put("requestId", id).put("action", action))
        }
        send(reply(id, action, "accepted", "Am Board empfangen"))
        listener.onRemoteCommand(id, action)
    }

    private fun reply(id: String, action: String, state: String, message: String): JSONObject =
        JSONObject()
            .put("type", "board_command_result")
            .put("requestId", id)
            .put("action", action)
            .put("status", state)
            .put("message", message)

    private fun send(value: JSONObject) {
        // With no socket the message is lost. Outbox delivery relies on flight resends instead.
        socket?.send(value.toString())
    }

    private fun fail(message: String) {
        closeSocket()
        // Two-second backoff before tick reconnects.
        reconnectAt = System.nanoTime() + 2_000_000_000L
        publish(status.copy(connected = false, gameConnected = false, text = message))
    }

    private fun closeSocket() {
        // Incremented first, so callbacks caused by this close are ignored.
        socketId += 1
        socket?.close(1000, null)
        socket = null
        media.stop()
        pendingMedia.clear()
        granted = false
        contextAt = 0L
        flight = null
        // Clearing the game makes usableContext return null until a new context arrives.
        game = JSONObject.NULL
        turn = JSONObject.NULL
        gameAt = 0L
    }

    private fun publish(next: Status) {
        // authenticated always reflects the current token and owner. The username field wins over
        // the one passed in whenever it is not empty.
        status =
            next.copy(
                authenticated = token != null && owner.isNotEmpty(),
                username = username.ifEmpty { next.username },
            )
        listener.onCloudStatus(status)
    }

}

package de.garvenor.handy.stubs

// Stand-in for the cloud service the app reaches under its own host names: the account and web
// game with its board and media sockets and phone pairing (Cloud.HOST), the report upload
// (uploads.example) and the app update service (software.examplecorp.example). It serves HTTPS
// and WSS on 127.0.0.1:443 with its own certificate, which the test JVM is made to trust.

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class CloudServer(val folder: File) : AutoCloseable {
    companion object {
        const val CLOUD = "software.acmeboard.example"
        const val UPLOADS = "uploads.example"
        const val UPDATES = "software.examplecorp.example"

        /** One certificate for the stand-in's names, trusted by this JVM from its first use on. */
        private val certificate: HeldCertificate by lazy {
            val held = HeldCertificate.Builder()
                .commonName(CLOUD)
                .addSubjectAlternativeName(CLOUD)
                .addSubjectAlternativeName(UPLOADS)
                .addSubjectAlternativeName(UPDATES)
                .build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("cloud-stand-in", held.certificate)
            val file = File.createTempFile("cloud-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            held
        }
    }

    class Account(val user: String, val password: String, val id: Any, var active: Boolean)

    /** A login: board devices carry their hardware id, phone cameras none. */
    class Session(val account: Account, val hardwareId: String?) {
        val tokens = ArrayList<String>()
        var takenOver = false
        /** Last sign of life; 0 after the device closed its board socket itself. */
        var seenMs = System.currentTimeMillis()
    }

    class Game(val gameSessionId: String, var turnId: Int)

    private inner class Board(val session: Session) {
        var socket: WebSocket? = null
        var grant = ""
        var state: JSONObject? = null
    }

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val games = HashMap<String, Game>()
    private val boards = HashMap<String, Board>()
    private val grants = HashMap<String, Session>()
    private val presence = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val sockets = HashSet<WebSocket>()
    private var gameNo = 0
    /** Raised by stop(): sockets of an earlier run are dead and their messages are dropped. */
    @Volatile private var run = 0

    /** Every v180 message stored, with the owner's account id. */
    val events = ArrayList<JSONObject>()
    /** Every text message a board socket sent, oldest first. */
    val messages = ArrayList<JSONObject>()
    /** Binary frames from the media sockets. */
    val frames = ArrayList<ByteArray>()
    /** Uploaded report files by their path. */
    val reports = LinkedHashMap<String, ByteArray>()
    /** Requests as "METHOD host path" and downloads as "download <version>". */
    val log = ArrayList<String>()

    private val updates = File(folder, "updates").also { it.mkdirs() }
    private var server: MockWebServer? = null

    fun start(): CloudServer = apply {
        val certs = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        // Another test JVM on this machine may hold the port for a while: wait up to 60 s.
        val end = System.nanoTime() + 60_000_000_000L
        while (server == null) {
            val next = MockWebServer().apply {
                useHttps(certs.sslSocketFactory(), false)
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
                }
            }
            try {
                next.start(InetAddress.getByName("127.0.0.1"), 443)
                server = next
            } catch (busy: java.net.BindException) {
                runCatching { next.shutdown() }
                if (System.nanoTime() > end) throw busy
                Thread.sleep(200)
            }
        }
    }

    /** Stops serving; the state stays for a later start(). */
    fun stop() {
        run++
        synchronized(lock) { sockets.toList().also { sockets.clear() } }.forEach { it.close(1001, "Server stoppt") }
        server?.shutdown()
        server = null
    }

    override fun close() = stop()

    // --- what the starter sets up and does --------------------------------------------------

    fun account(user: String, password: String, id: Any, active: Boolean = true) = synchronized(lock) {
        accounts[user] = Account(user, password, id, active)
    }

    /** Opens a web game for the account, the first turn is 1. */
    fun openGame(user: String): Game = synchronized(lock) {
        Game("game-${++gameNo}", 1).also { games[accounts.getValue(user).id.toString()] = it }
    }

    /** A login as another device would send it; answers HTTP code and body. */
    fun login(body: JSONObject): Pair<Int, JSONObject> = synchronized(lock) {
        val account = accounts[body.optString("username")]
        if (account == null || account.password != body.optString("password")) {
            return 401 to JSONObject().put("error", "Benutzername oder Passwort falsch")
        }
        val hardware = body.optString("hardware_id").takeIf { body.optString("client_type") == "desktop" && it.isNotEmpty() }
        if (hardware != null) {
            val others = sessions.values.distinct().filter {
                it.account === account && it.hardwareId != null && !it.takenOver
            }
            if (others.any { it.hardwareId != hardware && active(it) } && !body.optBoolean("force_desktop_transfer")) {
                return 409 to JSONObject().put("error", "Konto ist auf einem anderen Board-Gerät aktiv")
            }
            others.forEach { takeOver(it) }
        }
        val session = Session(account, hardware)
        200 to JSONObject().put("token", issue(session)).put("user", user(account)).put("locked", !account.active)
    }

    /** Sends an engine command on the account's board socket; emptyConfirmed null leaves it out. */
    fun command(
        user: String,
        action: String,
        requestId: String = UUID.randomUUID().toString(),
        expiresAt: Long = System.currentTimeMillis() + 60_000,
        emptyConfirmed: Boolean? = true,
    ): String {
        val msg = JSONObject().put("type", "engine_$action").put("requestId", requestId).put("expiresAt", expiresAt)
        emptyConfirmed?.let { msg.put("emptyConfirmed", it) }
        sendBoard(user, msg)
        return requestId
    }

    /** Sends a server setting like set_miss_surround on the account's board socket. */
    fun setting(user: String, type: String, enabled: Boolean) =
        sendBoard(user, JSONObject().put("type", type).put("enabled", enabled))

    /** Relays a media command (start_stream, get_warped_frame, …) to the account's board. */
    fun media(user: String, command: JSONObject) = sendBoard(user, command)

    /** Announces a device of the account as it would itself. */
    fun announce(user: String, hardwareId: String, role: String, url: String = "", pin: String = "") =
        synchronized(lock) {
            present(accounts.getValue(user), JSONObject().put("hardware_id", hardwareId).put("role", role)
                .put("url", url).put("pin", pin))
        }

    /** Board command results for a request id, in arrival order. */
    fun results(requestId: String): List<JSONObject> = synchronized(lock) {
        messages.filter { it.optString("type") == "board_command_result" && it.optString("requestId") == requestId }
    }

    /** The last `state` the account's board sent. */
    fun boardState(user: String): JSONObject? = synchronized(lock) { boards[accounts.getValue(user).id.toString()]?.state }

    fun connected(user: String): Boolean = synchronized(lock) { boards[accounts.getValue(user).id.toString()]?.socket != null }

    /** Places an update file `<version>.apk` into the folder. */
    fun offer(version: String, bytes: ByteArray): File = File(updates, "$version.apk").apply { writeBytes(bytes) }

    fun <T> read(block: CloudServer.() -> T): T = synchronized(lock) { block() }

    // --- requests ----------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val host = (request.getHeader("Host") ?: request.getHeader(":authority") ?: "").substringBefore(':')
        val path = request.path.orEmpty().substringBefore('?')
        synchronized(lock) { log.add("${request.method} $host $path") }
        val body = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrNull() ?: JSONObject()
        val session = synchronized(lock) { sessions[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")] }
        return when {
            host == CLOUD && path == "/api/login" -> login(body).let { (code, json) -> reply(code, json) }
            host == CLOUD && path == "/api/heartbeat" -> heartbeat(session)
            host == CLOUD && path == "/ws/board" -> MockResponse().withWebSocketUpgrade(BoardSocket())
            host == CLOUD && path == "/ws/board-media" -> MockResponse().withWebSocketUpgrade(MediaSocket())
            host == CLOUD && path == "/api/phone-pair/presence" -> authorized(session) {
                reply(200, JSONObject().put("peers", synchronized(lock) { present(it.account, body) }))
            }
            host == CLOUD && path == "/api/phone-pair/peers" -> authorized(session) {
                val own = request.requestUrl?.queryParameter("hardware_id").orEmpty()
                reply(200, JSONObject().put("peers", synchronized(lock) { peers(it.account, own) }))
            }
            host == UPLOADS && path == "/api/board-reports/file" -> authorized(session) {
                val name = String(Base64.getDecoder().decode(request.getHeader("X-Report-Path").orEmpty()))
                if (name.isEmpty()) reply(400, JSONObject().put("error", "X-Report-Path fehlt"))
                else {
                    synchronized(lock) { reports[name] = request.body.readByteArray() }
                    reply(200, JSONObject().put("stored", name))
                }
            }
            host == UPDATES && path == "/api/phone-updates/check" -> authorized(session) {
                reply(200, check(request.requestUrl?.queryParameter("version").orEmpty()))
            }
            host == UPDATES && path.startsWith("/api/phone-updates/download/") -> authorized(session) {
                val version = path.substringAfterLast('/')
                val file = File(updates, "$version.apk")
                if (!file.isFile) reply(404, JSONObject().put("error", "Keine Datei"))
                else {
                    synchronized(lock) { log.add("download $version") }
                    MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(Buffer().write(file.readBytes()))
                }
            }
            else -> reply(404, JSONObject().put("error", "Nicht gefunden"))
        }
    }

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun authorized(session: Session?, block: (Session) -> MockResponse): MockResponse =
        if (session == null || session.takenOver) reply(401, JSONObject().put("error", "Nicht angemeldet")) else block(session)

    private fun heartbeat(session: Session?): MockResponse = synchronized(lock) {
        when {
            session == null -> reply(401, JSONObject().put("error", "Sitzung unbekannt"))
            session.takenOver -> reply(401, JSONObject().put("error", "Konto auf einem anderen Board-Gerät angemeldet"))
            // Each heartbeat rotates the token; the one before stays valid next to it.
            else -> {
                session.seenMs = System.currentTimeMillis()
                reply(200, JSONObject().put("user", user(session.account)).put("locked", !session.account.active)
                    .put("session_token", issue(session)))
            }
        }
    }

    private fun user(account: Account) = JSONObject().put("id", account.id).put("username", account.user)
        .put("status", if (account.active) "active" else "locked")

    private fun issue(session: Session): String {
        val token = "tok-" + UUID.randomUUID()
        session.tokens.add(token)
        sessions[token] = session
        while (session.tokens.size > 2) sessions.remove(session.tokens.removeAt(0))
        return token
    }

    /** A board device counts as active while its board socket is open or for 60 s after it was seen. */
    private fun active(session: Session) =
        boards[session.account.id.toString()]?.let { it.session === session && it.socket != null } == true ||
            System.currentTimeMillis() - session.seenMs <= 60_000

    private fun takeOver(session: Session) {
        session.takenOver = true
        val board = boards[session.account.id.toString()]
        // The board socket of the old device is told so and closed.
        if (board?.session === session) board.socket?.let {
            authError(it, "Konto auf einem anderen Board-Gerät angemeldet")
            it.close(4001, "abgelöst")
        }
    }

    private fun present(account: Account, body: JSONObject): JSONArray {
        val own = body.optString("hardware_id")
        presence.getOrPut(account.id.toString()) { LinkedHashMap() }[own] = JSONObject()
            .put("hardware_id", own).put("role", body.optString("role", "main"))
            .put("url", body.optString("url")).put("pin", body.optString("pin"))
            .put("app_version", body.optString("app_version")).put("seen_ms", System.currentTimeMillis())
        return peers(account, own)
    }

    /** The account's other devices announced within the last 60 s. */
    private fun peers(account: Account, own: String): JSONArray {
        val now = System.currentTimeMillis()
        return JSONArray(presence[account.id.toString()].orEmpty().values
            .filter { it.optString("hardware_id") != own && now - it.optLong("seen_ms") <= 60_000 })
    }

    private fun check(current: String): JSONObject {
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        fun newer(a: String, b: String): Boolean {
            val (x, y) = parts(a) to parts(b)
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
        val best = updates.listFiles().orEmpty().map { it.name.removeSuffix(".apk") }
            .filter { newer(it, current) }.reduceOrNull { a, b -> if (newer(a, b)) a else b }
            ?: return JSONObject().put("update_available", false)
        val bytes = File(updates, "$best.apk").readBytes()
        return JSONObject().put("update_available", true).put("version", best)
            .put("download_url", "/api/phone-updates/download/$best").put("file_size", bytes.size)
            .put("file_hash", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    private fun authError(webSocket: WebSocket, reason: String) {
        webSocket.send(JSONObject().put("type", "auth_error").put("reason", reason).toString())
    }

    private fun sendBoard(user: String, msg: JSONObject) {
        val socket = synchronized(lock) { boards[accounts.getValue(user).id.toString()]?.socket }
            ?: error("Kein Board von $user verbunden")
        socket.send(msg.toString())
    }

    // --- sockets -----------------------------------------------------------------------------

    private open inner class Socket : WebSocketListener() {
        var session: Session? = null
        val born = run

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets.add(webSocket) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The device closed the socket itself (logout, app closed): it is no longer active.
            synchronized(lock) { session?.seenMs = 0L }
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        open fun gone(webSocket: WebSocket) {
            synchronized(lock) { sockets.remove(webSocket) }
        }

    }

    private inner class BoardSocket : Socket() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (born != run) return
            val msg = JSONObject(text)
            val type = msg.optString("type")
            val answer = synchronized(lock) {
                val current = session
                if (type == "auth") {
                    val found = sessions[msg.optString("token")]
                    // Only a board device's login may hold the board transport, not a phone camera's.
                    if (found == null || found.takenOver || !found.account.active || found.hardwareId == null) {
                        return@synchronized null.also { authError(webSocket, "Sitzung ungültig") }
                    }
                    session = found
                    val board = Board(found).apply { socket = webSocket; grant = "grant-" + UUID.randomUUID() }
                    boards.put(found.account.id.toString(), board)?.socket?.takeIf { it !== webSocket }?.close(4000, "ersetzt")
                    grants[board.grant] = found
                    return@synchronized JSONObject().put("type", "auth_ok").put("boardTransportVersion", 1)
                        .put("boardTransportGrant", board.grant)
                }
                if (current == null || current.takenOver) return@synchronized null
                current.seenMs = System.currentTimeMillis()
                val owner = current.account.id.toString()
                messages.add(msg)
                when (type) {
                    "board_transport_context" -> games[owner].let {
                        JSONObject().put("type", "board_transport_context")
                            .put("gameSessionId", it?.gameSessionId ?: JSONObject.NULL)
                            .put("turnId", it?.turnId ?: JSONObject.NULL)
                    }
                    "state" -> null.also { boards[owner]?.state = msg.optJSONObject("data") }
                    "v180" -> ack(owner, msg)
                    else -> null
                }
            }
            answer?.let { webSocket.send(it.toString()) }
        }

        /** Stores a v180 message once per id; a throw for a game that is not open is rejected. */
        private fun ack(owner: String, msg: JSONObject): JSONObject {
            val id = msg.optString("id")
            val ack = JSONObject().put("type", "v180_ack").put("id", id)
            val game = games[owner]
            return when {
                events.any { it.optString("id") == id && it.optString("owner") == owner } -> ack.put("status", "duplicate")
                msg.optString("owner") != owner -> ack.put("status", "rejected").put("reason", "owner")
                game == null || msg.opt("gameSessionId")?.toString() != game.gameSessionId ->
                    ack.put("status", "rejected").put("reason", "game_not_open")
                else -> ack.put("status", "accepted").also { events.add(msg) }
            }
        }

        override fun gone(webSocket: WebSocket) {
            super.gone(webSocket)
            synchronized(lock) {
                session?.let { s -> boards[s.account.id.toString()]?.takeIf { it.socket === webSocket }?.socket = null }
            }
        }
    }

    private inner class MediaSocket : Socket() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            if (born != run || msg.optString("type") != "auth") return
            val found = synchronized(lock) {
                grants[msg.optString("transportGrant")]?.takeIf {
                    !it.takenOver && sessions[msg.optString("token")]?.account === it.account
                }
            }
            if (found == null) return authError(webSocket, "Freigabe ungültig")
            session = found
            webSocket.send(JSONObject().put("type", "auth_ok").put("boardTransportVersion", 1)
                .put("boardTransportGrant", msg.optString("transportGrant")).toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (session != null && born == run) synchronized(lock) { frames.add(bytes.toByteArray()) }
        }
    }
}

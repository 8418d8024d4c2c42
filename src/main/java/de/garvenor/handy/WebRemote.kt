/*
 * Serves a small HTTP/1.1 remote-control interface over a raw ServerSocket, answering one request
 * per connection. An accept thread hands each socket to a pool of six workers. Each worker runs
 * serve, which filters the client address, parses the request line, headers, body and query, and
 * then routes the request. The page, static files and login need no credentials. Login trades the
 * PIN for a random token kept in an in-memory set, and every other route requires that token in
 * X-Remote-Token before it delegates to Host.
 */
package de.garvenor.handy

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Tiny LAN web remote served from a plain ServerSocket. PIN-protected with brute-force
 * lockout; only loopback, site-local, link-local and IPv6 unique-local clients may even
 * connect; tokens live in memory only.
 */
class WebRemote(
    private val page: String,
    private val pin: String,
    private val host: Host,
    private val files: Map<String, Pair<String, ByteArray>> = emptyMap(),
) {
    /**
     * Host supplies all state, images and actions; only remoteState, remoteFrame and remoteAction
     * have no default.
     */
    interface Host {
        fun remoteState(): JSONObject
        fun remoteFrame(width: Int): ByteArray?
        /** Optional Second-Screen JSON. Returning `null` answers with the main role. */
        fun secondState(): JSONObject? = null
        /** Optional board JPEG renderer for the Second Screen. */
        fun secondBoard(radiusMm: Double): ByteArray? = null
        fun remoteAction(name: String, params: JSONObject): JSONObject
    }

    /**
     * Written by start with the port actually bound, which is an ephemeral one when the preferred
     * port could not be used.
     */
    @Volatile var port: Int = 0
        private set

    private var server: ServerSocket? = null
    /**
     * At most six connections are served at once; further accepted sockets wait in the executor
     * queue.
     */
    private val pool = Executors.newFixedThreadPool(6) { Thread(it, "vision180-remote") }
    /**
     * Holds tokens from successful logins; a concurrent set because workers add and check tokens
     * in parallel.
     */
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()
    /**
     * Counts wrong PINs since the last success or lockout; login resets it at five.
     */
    @Volatile private var failures = 0
    @Volatile private var lockedUntil = 0L

    /**
     * Does nothing while a server exists; if the preferred port can't be bound, port 0 lets the
     * system pick a free one.
     */
    fun start(preferred: Int = PORT) {
        if (server != null) return
        val bound = try { ServerSocket(preferred) } catch (_: Throwable) { ServerSocket(0) }
        server = bound
        port = bound.localPort
        // Loops until stop closes the socket; failed accepts are skipped, and each socket is
        // closed after serve whether or not it threw.
        Thread({
            while (!bound.isClosed) {
                val socket = runCatching { bound.accept() }.getOrNull() ?: continue
                pool.execute {
                    runCatching { serve(socket) }
                    runCatching { socket.close() }
                }
            }
        }, "vision180-remote-accept").apply { isDaemon = true }.start()
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
        pool.shutdownNow()
    }

    /** The address to type into the browser, or null when no LAN interface is up. */
    fun url(): String? {
        val ip = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress ?: return null
        return "http://$ip:$port"
    }

    private fun serve(client: Socket) {
        // With a 15-second read timeout, readLine returns null for a stalled client and the
        // request is dropped.
        client.soTimeout = 15_000
        // Other addresses get an empty 403 before any byte of the request is read.
        if (!allowed(client.inetAddress)) {
            respond(client.getOutputStream(), 403, "text/plain", "".toByteArray())
            return
        }
        val input = BufferedInputStream(client.getInputStream())
        val out = client.getOutputStream()

        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(' ')
        // "GET /api/state HTTP/1.1" yields method GET and path /api/state; fewer than two parts
        // closes without a reply.
        if (parts.size < 2) return
        val method = parts[0]
        val rawPath = parts[1]

        val headers = HashMap<String, String>()
        // Headers end at the blank line; names are lowercased so lookups ignore case, and lines
        // with no colon or a leading colon are ignored.
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // A missing or non-numeric Content-Length means an empty body; anything over 64 KiB is
        // refused before the buffer is allocated.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        if (length > 64 * 1024) {
            respond(out, 413, "text/plain", "Zu groß".toByteArray())
            return
        }
        val body = ByteArray(length)
        var read = 0
        // Stops early at end of stream, leaving the rest of body zero-filled.
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }

        val path = rawPath.substringBefore('?')
        // Only pairs containing '=' are kept, values are not URL-decoded, and a repeated key keeps
        // its last value; "?w=640&x" gives {w=640}.
        val query = rawPath.substringAfter('?', "").split('&').mapNotNull {
            val kv = it.split('=', limit = 2)
            if (kv.size == 2) kv[0] to kv[1] else null
        }.toMap()
        val token = headers["x-remote-token"]
        val authed = token != null && tokens.contains(token)

        try {
            // Order matters: page, files and login come before the !authed branch and so need no
            // token, while every route after it does.
            when {
                method == "GET" && (path == "/" || path == "/index.html") ->
                    respond(out, 200, "text/html; charset=utf-8", page.toByteArray())
                method == "GET" && path in files -> {
                    val (type, bytes) = files.getValue(path)
                    respond(out, 200, type, bytes)
                }
                method == "POST" && path == "/api/login" -> login(out, String(body))
                !authed -> json(out, 401, JSONObject().put("error", "PIN nötig"))
                method == "GET" && path == "/api/state" -> json(out, 200, host.remoteState())
                method == "GET" && path == "/api/frame.jpg" -> {
                    // Defaults to 960 and is clamped, so w=2000 becomes 1280 and w=100 becomes
                    // 320.
                    val width = query["w"]?.toIntOrNull() ?: 960
                    val frame = host.remoteFrame(width.coerceIn(320, 1280))
                    if (frame == null) json(out, 503, JSONObject().put("error", "Noch kein Kamerabild"))
                    else respond(out, 200, "image/jpeg", frame)
                }
                method == "GET" && path == "/api/cam2" -> {
                    // Without a Host state the answer only names the main role.
                    val state = host.secondState() ?: JSONObject().put("role", "main")
                    json(out, 200, state)
                }
                method == "GET" && path == "/api/board.jpg" -> {
                    // Defaults to 255 and is clamped to 200..320.
                    val radius = query["r"]?.toDoubleOrNull() ?: 255.0
                    val board = host.secondBoard(radius.coerceIn(200.0, 320.0))
                    if (board == null) json(out, 503, JSONObject().put("error", "Kein Boardbild"))
                    else respond(out, 200, "image/jpeg", board)
                }
                method == "POST" && path == "/api/action" -> {
                    // An unparsable body becomes an empty object, so Host receives the name "" and
                    // decides what that means.
                    val json = runCatching { JSONObject(String(body)) }.getOrNull() ?: JSONObject()
                    val name = json.optString("action")
                    json(out, 200, host.remoteAction(name, json))
                }
                else -> json(out, 404, JSONObject().put("error", "Unbekannt"))
            }
        } catch (e: Exception) {
            // Any exception in routing or Host becomes a 500 carrying its message; a failure while
            // writing that reply is swallowed.
            runCatching { json(out, 500, JSONObject().put("error", e.message ?: "Fehler")) }
        }
    }

    /**
     * The lockout check comes before the PIN is read, so even the correct PIN gets 429 during a
     * lock. The fifth consecutive wrong PIN locks login for 60 seconds and resets the counter.
     */
    private fun login(out: OutputStream, body: String) {
        val now = System.currentTimeMillis()
        if (now < lockedUntil) {
            json(out, 429, JSONObject().put("error", "Zu viele Versuche – bitte 1 Minute warten"))
            return
        }
        // A body that isn't JSON or has no pin field yields an empty string, which is compared
        // like any other entry.
        val entered = runCatching { JSONObject(body).optString("pin") }.getOrDefault("")
        if (!constantTimeEquals(entered, pin)) {
            failures++
            if (failures >= 5) {
                failures = 0
                lockedUntil = now + 60_000
            }
            json(out, 403, JSONObject().put("error", "PIN falsch"))
            return
        }
        failures = 0
        // 24 random bytes become a 48-character lowercase hex token.
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        // Once the set holds more than 20 tokens it is emptied before the new one is added, which
        // logs out every other client; the set never exceeds 21.
        if (tokens.size > 20) tokens.clear()
        tokens.add(token)
        json(out, 200, JSONObject().put("token", token))
    }

    /**
     * Every character pair is XORed into diff, so the loop's time does not depend on where the
     * first mismatch is; only the length check returns early.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    private fun allowed(address: InetAddress): Boolean {
        // The InetAddress flags cover loopback, IPv4 private ranges and link-local addresses.
        if (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress) return true
        // fc00::/7 – IPv6 unique-local.
        if (address is Inet6Address && (address.address[0].toInt() and 0xFE) == 0xFC) return true
        return false
    }

    /**
     * Reads byte by byte up to LF and strips a trailing CR. Returns null on timeout, on end of
     * stream with nothing read, or when a line passes 8192 bytes; a partial line at end of stream
     * is returned as is.
     */
    private fun readLine(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val byte = try { input.read() } catch (_: SocketTimeoutException) { return null }
            if (byte < 0) return if (buffer.size() == 0) null else buffer.toString(Charsets.UTF_8.name())
            if (byte == '\n'.code) break
            if (buffer.size() > 8192) return null
            buffer.write(byte)
        }
        return buffer.toString(Charsets.UTF_8.name()).trimEnd('\r')
    }

    private fun json(out: OutputStream, status: Int, body: JSONObject) =
        respond(out, status, "application/json; charset=utf-8", body.toString().toByteArray())

    /**
     * A 200 gets an empty reason phrase and unlisted codes such as 500 get "Error"; Connection:
     * close matches the one-request-per-socket handling in serve.
     */
    private fun respond(out: OutputStream, status: Int, contentType: String, body: ByteArray) {
        val reason = when (status) {
            200 -> ""
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            413 -> "Payload Too Large"
            429 -> "Too Many Requests"
            503 -> "Service Unavailable"
            else -> "Error"
        }
        val header = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n" +
            "X-Content-Type-Options: nosniff\r\n\r\n"
        out.write(header.toByteArray())
        out.write(body)
        out.flush()
    }

    companion object {
        const val PORT = 8180
        /**
         * Always six digits, from 100000 to 999999 inclusive.
         */
        fun newPin(): String = (100_000 + SecureRandom().nextInt(900_000)).toString()
    }
}

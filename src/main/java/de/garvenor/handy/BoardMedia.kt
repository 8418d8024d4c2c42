/*
 * Streams JPEG frames from six lanes over an authenticated WebSocket: three raw cameras and three
 * board-warped views. command() changes per-lane rates, one-shot snapshot flags and the surround
 * profile under lock. start() runs loop() on a daemon thread, which connects through connect() and
 * then visits the lanes in rotation. For each due lane it asks Source for a JPEG, prefixes a
 * header byte and sends the frame. The volatile socket, ready and auth fields are shared with
 * OkHttp callback threads, and stop() clears all lane state.
 */
package de.garvenor.handy

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Binary /ws/board-media sender for raw and board-warped camera frames.
 */
class BoardMedia(
    private val http: OkHttpClient,
    private val host: String,
    private val source: Source,
) {
    /**
     * Supplies encoded frames; a null result means no frame this time, and loop then skips the
     * lane and clears any pending snapshot for it.
     */
    interface Source {
        fun rawJpeg(camera: Int): ByteArray?
        fun boardJpeg(camera: Int, radiusMm: Double): ByteArray?
    }

    companion object {
        const val BOARD_SIZE = 960
        /**
         * Reported to clients as jpegQuality in every stream ACK.
         */
        const val QUALITY = 88

        /** Inserts an APP15 segment carrying the V180 geometry payload right
         * after the JPEG SOI marker; other input is returned unchanged. */
        fun withGeometry(jpeg: ByteArray, radiusMm: Double): ByteArray {
            // The input must begin with the SOI bytes FF D8; shorter or non-JPEG input is returned
            // as it is.
            if (jpeg.size < 2 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return jpeg
            // Locale.ROOT keeps the decimal separator a dot, so 255.0 is written as 255.000000.
            val payload =
                String.format(
                    Locale.ROOT,
                    "V180:{\"v\":1,\"radiusMm\":%.6f,\"doubleRadiusMm\":170}",
                    radiusMm,
                ).toByteArray(Charsets.US_ASCII)
            // A JPEG segment length counts its own two length bytes but not the marker, so a
            // 60-byte payload gives 62.
            val len = payload.size + 2
            // The capacity is the original plus the payload plus four bytes for the marker and the
            // length.
            val out = ByteArrayOutputStream(jpeg.size + payload.size + 4)
            out.write(jpeg, 0, 2)
            out.write(0xFF)
            out.write(0xEF) // APP15 marker
            // The length is written big-endian, high byte first.
            out.write(len shr 8)
            out.write(len and 0xff)
            out.write(payload)
            // Everything after SOI is copied unchanged behind the new segment.
            out.write(jpeg, 2, jpeg.size - 2)
            return out.toByteArray()
        }
    }

    /**
     * Replaced on each connect; OkHttp callbacks compare against it to ignore events from older
     * sockets.
     */
    @Volatile private var socket: WebSocket? = null

    /**
     * Set true only after a granted auth; loop reconnects whenever it is false.
     */
    @Volatile private var ready = false

    private var worker: Thread? = null
    private val lock = Any()
    /**
     * A value of 0 means the lane is off; command() stores rates in the range 5..30.
     */
    private val fps = IntArray(6) // lanes 0..2 raw, 3..5 board-warped
    /**
     * One-shot requests that bypass pacing; cleared once sent or when Source returns null.
     */
    private val shots = BooleanArray(6)
    private val surround = BooleanArray(3) // board-warped channels only
    /**
     * Moving average of Source time per lane in ms, read by interval(); touched only on the worker
     * thread.
     */
    private val encodeMs = DoubleArray(6)

    /** Applies a stream or snapshot command.
     * Returns the ACK, or null when the command is not ours. */
    fun command(msg: JSONObject): JSONObject? {
        val type = msg.optString("type")
        // Out-of-range ids are clamped, so camId 7 addresses camera 2.
        val camera = msg.optInt("camId", 0).coerceIn(0, 2)
        synchronized(lock) {
            if (type == "get_warped_frame" || type == "snapshot_warped_all" || type == "get_frame") {
                // get_frame marks the raw lane, get_warped_frame marks camera+3 (camId 1 gives
                // lane 4), and snapshot_warped_all marks lanes 3..5.
                if (type == "snapshot_warped_all") for (lane in 3..5) shots[lane] = true else shots[camera + if (type == "get_frame") 0 else 3] = true
                return JSONObject().put("type", "ack").put("command", type)
            }
            // Any type containing "warped" is board; media_stream types are board unless view is
            // exactly "raw", so a missing view also means board.
            val board =
                type.contains("warped") ||
                    (type.contains("media_stream") && msg.optString("view") != "raw")
            val start = type == "start_stream" || type == "start_warped_stream" || type == "start_media_stream"
            val stop = type == "stop_stream" || type == "stop_warped_stream" || type == "stop_media_stream"
            // A null result tells the caller that the message belongs to another handler.
            if (!start && !stop) return null
            // Defaults to 20; a stop command still computes it and echoes it in the ACK.
            val fps = msg.optInt("fps", 20).coerceIn(5, 30)
            // Legacy commands are exclusive per view: start_stream for camId 2 after camId 0
            // leaves only lane 2 running. media_stream commands touch only the addressed lane.
            if (!type.contains("media_stream")) {
                for (camera in 0..2) this.fps[(if (board) 3 else 0) + camera] = 0
                if (board) surround.fill(false)
            }
            this.fps[(if (board) 3 else 0) + camera] = if (start) fps else 0
            // Surround is set only for a board lane started with profile surround-v1; stopping
            // that lane clears it.
            if (board) surround[camera] = start && msg.optString("profile") == "surround-v1"
            return JSONObject().put("type", "ack").put("command", type).put("camId", camera)
                .put("view", if (board) "warped" else "raw").put("fps", fps)
                .put("effectiveFps", JSONObject.NULL).put("adaptive", true).put("shared", true)
                .put("profile", if (board && surround[camera]) "surround-v1" else "legacy")
                .put("source", "original").put("jpegQuality", QUALITY)
        }
    }

    // Auth message sent when the socket opens; updateToken refreshes its token.
    @Volatile private var auth: JSONObject? = null

    @Volatile private var running = false

    fun start(authWithGrant: JSONObject) {
        // The auth message is stored even when already running, so a repeated start changes what
        // the next connect sends without spawning a second thread.
        auth = authWithGrant
        if (running) return
        running = true
        worker =
            Thread({ loop() }, "vision180-media").apply {
                isDaemon = true
                start()
            }
    }

    /**
     * Edits the stored auth object in place; the token takes effect on the next connect, since
     * auth is sent only on open. It does nothing before start.
     */
    fun updateToken(token: String) {
        val current = auth ?: return
        if (current.optString("token") != token) current.put("token", token)
    }

    fun stop() {
        running = false
        // The interrupt wakes a sleeping worker; InterruptedException then ends loop.
        worker?.interrupt()
        worker = null
        closeSocket()
        // Clearing the lane state means a later start streams nothing until new commands arrive.
        synchronized(lock) {
            fps.fill(0)
            shots.fill(false)
            surround.fill(false)
        }
    }

    val connected: Boolean
        get() = ready

    private fun closeSocket() {
        // Mark the lane down before closing so no frame goes out meanwhile.
        ready = false
        socket?.close(1000, null)
        socket = null
    }

    /** Connect, authenticate, and require an auth_ok granting board-transport
     * v1. Returns false if the grant is missing, an auth_error arrives, the
     * socket fails or nothing answers in 10 s. */
    private fun connect(): Boolean {
        // Without a prior start() there is no auth, so connect fails at once.
        val authMessage = auth ?: return false
        val decided = CountDownLatch(1)
        // Written on OkHttp's listener thread before countDown; read after await returns.
        var granted = false
        socket =
            http.newWebSocket(
                Request.Builder().url("wss://$host/ws/board-media").build(),
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        webSocket.send(authMessage.toString())
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                        if (
                            message.optString("type") == "auth_ok" &&
                            message.optInt("boardTransportVersion") == 1 &&
                            message.optString("boardTransportGrant").isNotEmpty()
                        ) {
                            granted = true
                            decided.countDown()
                        } else if (message.optString("type") == "auth_error") {
                            decided.countDown()
                        }
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        bytes: ByteString,
                    ) = Unit

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // The identity check keeps a late close from an old socket from clearing
                        // ready on a newer one.
                        if (socket === webSocket) ready = false
                        // A close or failure before any answer releases the wait at once, with
                        // granted still false.
                        decided.countDown()
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        if (socket === webSocket) ready = false
                        decided.countDown()
                    }
                },
            )
        // Wait for the auth result, at most 10 s.
        decided.await(10, TimeUnit.SECONDS)
        // After a timeout granted is still false, so the socket is closed and loop retries.
        ready = granted
        if (!granted) closeSocket()
        return granted
    }

    // Pace a lane at its requested rate, slowed down so encoding across the
    // active lanes stays within a quarter of a CPU, and never beyond 2 s.
    private fun interval(
        fpsValue: Int,
        activeCount: Int,
        encodeMillis: Double,
    ) = (1000.0 / fpsValue.coerceAtLeast(1))
        .coerceAtLeast(encodeMillis * activeCount.coerceAtLeast(1) / 0.25) // <=0.25 encoder CPU-seconds/s
        .coerceAtMost(2000.0).toLong()

    /**
     * A snapshot of one lane's shared state, taken under a single lock.
     */
    private data class Quad(val rate: Int, val shot: Boolean, val wide: Boolean, val active: Int)

    private fun loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        val lastSent = LongArray(6)
        var cursor = 0
        while (running) {
            try {
                // A failed connect sleeps 1.5 s before the next try.
                if (!ready && !connect()) {
                    Thread.sleep(1500) // bounded retry; never spin
                    continue
                }
                var sent = false
                // Rotating cursor: each round starts at the next lane so
                // camera 0 does not always go first.
                for (offset in 0 until 6) {
                    val lane = (cursor + offset) % 6
                    val (rate, shot, wide, active) =
                        synchronized(lock) { Quad(fps[lane], shots[lane], surround[lane % 3], fps.count { it > 0 }) }
                    val now = System.nanoTime() / 1_000_000
                    // Pacing example: at 20 fps the base interval is 50 ms, but three active lanes
                    // with 40 ms encodes give 40*3/0.25 = 480 ms, so the lane waits 480 ms.
                    if (!shot && (rate == 0 || now - lastSent[lane] < interval(rate, active, encodeMs[lane]))) continue
                    // A null socket (closed by stop or a failed send) ends the round.
                    val activeSocket = socket ?: break
                    // Stream frames wait while OkHttp still has bytes queued, so they do not pile
                    // up; snapshots are queued regardless.
                    if (activeSocket.queueSize() > 0 && !shot) continue
                    val started = System.nanoTime()
                    val jpeg =
                        if (lane >= 3) {
                            // Surround lanes request a 300 mm radius, others 255 mm.
                            source.boardJpeg(lane % 3, if (wide) 300.0 else 255.0)
                        } else {
                            source.rawJpeg(lane % 3)
                        }
                    val elapsed = (System.nanoTime() - started) / 1_000_000.0
                    // Updated even when Source returns null, so a failing source is retried only
                    // at the lane's interval.
                    lastSent[lane] = System.nanoTime() / 1_000_000
                    if (jpeg == null) {
                        if (shot) synchronized(lock) { shots[lane] = false }
                        continue
                    }
                    // The first sample seeds the average; after that 40 ms followed by 20 ms gives
                    // 36 ms.
                    encodeMs[lane] = if (encodeMs[lane] == 0.0) elapsed else encodeMs[lane] * 0.8 + elapsed * 0.2
                    val frame = ByteArray(1 + jpeg.size)
                    // Header byte: camera index, bit 4 set for board-warped frames.
                    frame[0] = ((lane % 3) or if (lane >= 3) 16 else 0).toByte()
                    jpeg.copyInto(frame, 1)
                    // send returns false when the socket is closing or its queue is full.
                    if (!activeSocket.send(frame.toByteString())) {
                        closeSocket() // reconnect and re-authenticate on a later round
                        break
                    }
                    if (shot) synchronized(lock) { shots[lane] = false }
                    sent = true
                }
                // The starting lane advances by one each round, whether or not anything was sent.
                cursor = (cursor + 1) % 6
                // Poll again right away after a send, otherwise every 5 ms.
                Thread.sleep(if (sent) 1 else 5)
            } catch (_: InterruptedException) {
                break
            } catch (_: Exception) {
                // Other errors, such as those from Source, drop the connection; a fresh connect
                // follows after a 1.5 s pause.
                closeSocket()
                runCatching { Thread.sleep(1500) }
            }
        }
        // Runs on every exit path so the socket is never left open after the thread ends.
        closeSocket()
    }
}

/*
 * Keeps a per-board, per-session outbox of JSON, JPEG and HTML files and drains it to an HTTP
 * endpoint. One single-thread scheduler runs every write, the round bookkeeping, a two-second
 * upload pass and a fifteen-second round flush, so the counters, the rounds map and pauseUntil are
 * only touched on that thread and need no locks. Callers queue work through manifest, note, step,
 * event and closeRound. close queues a last flush before shutting the scheduler down.
 */
package de.garvenor.handy

import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

// Writes setup notes, round steps and events into a local outbox and uploads the files in the background.
class ReportUploader(
    filesDir: File,
    private val board: String,
    private val token: () -> String?,
) {
    /**
     * Every outbox file sits under root/board/session/, and each upload pass walks this whole
     * tree, so files left by earlier sessions are sent as well.
     */
    private val root = File(filesDir, "report-outbox")
    /**
     * This single worker thread is the only place the mutable fields below are read or written;
     * the volatile fields are the ones other threads may read.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "fieldscope-reports") }
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * The session id is "phone-", a second-resolution timestamp, then the first six characters of
     * a random UUID, so two sessions started in the same second still get different folders.
     */
    val session = "phone-" +
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) +
        "-" + UUID.randomUUID().toString().take(6)
    /**
     * noteNo and eventNo number the file names per session and only grow, so names never repeat
     * within one session folder.
     */
    private var noteNo = 0
    private var eventNo = 0
    /**
     * Wall-clock time before which upload() sends nothing, set after failures.
     */
    private var pauseUntil = 0L

    @Volatile var enabled = true

    private val rounds = HashMap<String, Round>()

    @Volatile var pending = 0
        private set
    @Volatile var uploaded = 0
        private set
    @Volatile var lastError = ""
        private set

    init {
        // A throwing upload pass is recorded in lastError instead of cancelling the periodic task,
        // which would stop after its first uncaught exception.
        exec.scheduleWithFixedDelay({ runCatching { upload() }.onFailure { lastError = it.message ?: it.toString() } }, 2, 2, TimeUnit.SECONDS)
        exec.scheduleWithFixedDelay({ runCatching { flushRounds() } }, 15, 15, TimeUnit.SECONDS)
    }

    /**
     * The manifest is written even when enabled is false. put adds session and board to the
     * caller's own object.
     */
    fun manifest(data: JSONObject) = exec.execute {
        write("setup/manifest.json", data.put("session", session).put("board", board).toString(2).toByteArray())
    }

    fun note(kind: String, data: JSONObject, frame: Bitmap? = null) {
        // The caller hands the bitmap over, so it is recycled here even when nothing is written.
        if (!enabled) { frame?.recycle(); return }
        exec.execute {
            // For example, the seventh note of kind "calib" becomes "0007-calib".
            val name = "%04d-%s".format(++noteNo, kind)
            write("setup/$name.json", JSONObject()
                .put("kind", kind)
                .put("wall_ms", System.currentTimeMillis())
                .put("data", data)
                .toString(2).toByteArray())
            frame?.let { writeJpeg("setup/$name.jpg", it) }
        }
    }

    fun step(round: String, step: JSONObject, latencyMs: Double) {
        if (!enabled) return
        // The step is copied on the caller's thread before queueing, so later changes by the
        // caller do not reach the stored line, and diagnostics are left out of the JSONL.
        val event = JSONObject(step.toString()).apply {
            remove("diagnostics")
            put("latency_ms", latencyMs)
            put("wall_ms", System.currentTimeMillis())
        }.toString()
        exec.execute {
            val record = rounds.getOrPut(round) { Round() }
            record.steps.append(event).append('\n')
            record.dirty = true
        }
    }

    fun event(round: String, step: JSONObject, latencyMs: Double, frame: Bitmap?) {
        if (!enabled) { frame?.recycle(); return }
        // Taken before queueing so the stamp reflects when the event happened, not when the worker
        // ran.
        val wall = System.currentTimeMillis()
        exec.execute {
            val name = "event-%04d".format(++eventNo)
            val dir = roundKey(round)
            write("$dir/$name.json", JSONObject(step.toString()).put("latency_ms", latencyMs).put("wall_ms", wall).toString(1).toByteArray())
            frame?.let { writeJpeg("$dir/$name.jpg", it) }
            val result = step.optJSONObject("result")
            val entry = result?.optJSONObject("entry")
            val record = rounds.getOrPut(round) { Round() }
            // Only a summary is kept in memory for the HTML index; the full step goes to the
            // event's own JSON file.
            record.events.add(JSONObject()
                .put("name", name).put("wall_ms", wall).put("latency_ms", latencyMs)
                .put("status", result?.optString("status")).put("reason", result?.optString("reason"))
                .put("field", entry?.optJSONObject("field")?.optString("selected_field"))
                .put("method", entry?.optString("method")).put("image", frame != null))
            record.dirty = true
        }
    }

    /**
     * The record is written one last time and then dropped. A later step or event for the same
     * round starts an empty record whose write replaces steps.jsonl and index.html.
     */
    fun closeRound(round: String) = exec.execute {
        rounds[round]?.let { writeRound(round, it) }
        rounds.remove(round)
    }

    fun close() {
        // Work already queued still runs after shutdown(), but the periodic upload and flush stop,
        // so files not yet sent stay in the outbox.
        exec.execute { flushRounds() }
        exec.shutdown()
    }

    private fun roundKey(round: String) = "round-$round"

    private fun flushRounds() {
        rounds.forEach { (round, record) -> if (record.dirty) writeRound(round, record) }
    }

    private fun writeRound(round: String, record: Round) {
        // Cleared before writing, so an append queued meanwhile marks the record dirty again for
        // the next flush.
        record.dirty = false
        val dir = roundKey(round)
        write("$dir/steps.jsonl", record.steps.toString().toByteArray())
        // Both steps.jsonl and index.html are rewritten whole each time, and each rewrite gives
        // them a new timestamp, so upload() sends them again.
        val rows = record.events.joinToString("\n") { event ->
            val image = if (event.optBoolean("image")) """<a href="${event.optString("name")}.jpg"><img src="${event.optString("name")}.jpg" loading="lazy"></a>""" else ""
            "<tr><td>${html(event.optString("name"))}</td><td>${html(SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date(event.optLong("wall_ms"))))}</td><td><b>${html(event.optString("status"))}</b><br>${html(event.optString("reason"))}</td><td>${html(event.optString("field"))}<br>${html(event.optString("method"))}</td><td>${String.format("%.0f", event.optDouble("latency_ms"))} ms</td><td><a href=\"${event.optString("name")}.json\">json</a></td><td>$image</td></tr>"
        }
        val index = "<!doctype html><html lang=\"de\"><meta charset=\"utf-8\"><title>Fieldscope Handy · $session · $dir</title>\n<style>body{font:14px system-ui;background:#111;color:#eee;margin:16px}table{border-collapse:collapse}td{border-top:1px solid #333;padding:6px;vertical-align:top}img{max-width:420px}a{color:#7cf}</style>\n<h2>Fieldscope Handy · Runde $round</h2><p>Board ${html(board)} · Sitzung ${html(session)} · <a href=\"steps.jsonl\">alle Schritte</a></p>\n<table><tr><th>Ereignis</th><th>Zeit</th><th>Status</th><th>Feld</th><th>Bild→Ergebnis</th><th></th><th>Bild</th></tr>\n$rows\n</table></html>"
        write("$dir/index.html", index.toByteArray())
    }

    /**
     * The ampersand is replaced first; otherwise the entities added by the later replacements
     * would be escaped again.
     */
    private fun html(value: String?) = (value ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun file(rel: String) = File(root, "$board/$session/$rel")

    // Writes to a ".part" file first so the uploader never picks up a half-written file.
    private fun write(rel: String, bytes: ByteArray) {
        val file = file(rel)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.part")
        temp.writeBytes(bytes)
        // setLastModified gives the file a fresh timestamp. upload() sorts by this time and
        // compares it to find files rewritten during a send.
        temp.renameTo(file)
        file.setLastModified(System.currentTimeMillis())
    }

    private fun writeJpeg(rel: String, frame: Bitmap) = try {
        val file = file(rel)
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.part")
        temp.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        temp.renameTo(file)
    } finally {
        // The bitmap is recycled even if compression or the write throws.
        frame.recycle()
    }

    private fun upload() {
        // Oldest first, and ".part" temp files are skipped. The size limit is checked before the
        // enabled and pause checks, so it also applies while uploads are off.
        val files = root.walkTopDown().filter { it.isFile && !it.name.endsWith(".part") }.sortedBy { it.lastModified() }.toList()
        pending = files.size
        enforceLimit(files)
        if (!enabled || files.isEmpty() || System.currentTimeMillis() < pauseUntil) return
        val bearer = token() ?: return
        // At most 40 files go up per pass; the rest wait for the next two-second run.
        for (file in files.take(40)) {
            if (!file.exists()) continue
            val rel = file.relativeTo(root).invariantSeparatorsPath
            val originalModified = file.lastModified()
            val request = Request.Builder()
                .url("https://uploads.example/api/board-reports/file")
                .header("Authorization", "Bearer $bearer")
                .header("X-Report-Path", Base64.encodeToString(rel.toByteArray(), Base64.NO_WRAP))
                .post(file.asRequestBody("application/octet-stream".toMediaType()))
                .build()
            // A network exception ends the pass and pauses sending for ten seconds.
            val code = runCatching { http.newCall(request).execute().use { it.code } }.getOrElse {
                lastError = it.message ?: "offline"
                pauseUntil = System.currentTimeMillis() + 10_000
                return
            }
            when {
                code in 200..299 -> {
                    // Keep the file if it was rewritten while uploading, so the newer content goes up next time.
                    if (file.lastModified() == originalModified) file.delete()
                    uploaded++
                    lastError = ""
                }
                // An auth rejection pauses for a minute and keeps the file for a later try.
                code == 401 || code == 403 -> { lastError = "Server: HTTP $code"; pauseUntil = System.currentTimeMillis() + 60_000; return }
                // The server refuses the file for its size, so it is deleted and the pass goes on
                // with the next file.
                code == 413 -> { file.delete(); lastError = "Datei zu groß: $rel" }
                else -> { lastError = "Server: HTTP $code"; pauseUntil = System.currentTimeMillis() + 10_000; return }
            }
        }
        // Recounted after the sends, so pending shows what is still left.
        pending = root.walkTopDown().count { it.isFile && !it.name.endsWith(".part") }
    }

    // Deletes images first, then the oldest files, until the outbox fits LOCAL_LIMIT_BYTES.
    private fun enforceLimit(files: List<File>) {
        var bytes = files.sumOf { it.length() }
        if (bytes <= LOCAL_LIMIT_BYTES) return
        // The images come first and then all files, so images are listed twice. An image already
        // deleted fails delete() and is not subtracted again. For example, with 310 MiB stored
        // against the 300 MiB limit, the oldest images go until at least 10 MiB are freed.
        for (file in (files.filter { it.name.endsWith(".jpg") } + files)) {
            if (bytes <= LOCAL_LIMIT_BYTES) break
            val size = file.length()
            if (file.delete()) bytes -= size
        }
    }

    /**
     * steps holds one JSON line per step, events holds the index rows, and dirty tells flushRounds
     * whether to write.
     */
    private class Round {
        val steps = StringBuilder()
        val events = mutableListOf<JSONObject>()
        var dirty = false
    }

    companion object {
        /**
         * 300 MiB, that is 314,572,800 bytes.
         */
        const val LOCAL_LIMIT_BYTES = 300L * 1024L * 1024L
    }
}

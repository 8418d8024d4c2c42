/*
 * Records one session into a folder named after the local time to the second: info.json is written
 * at once, an H.264 MP4 comes from a surface the caller draws into, and a JSONL log holds steps
 * and notes. Calls go in the order prepare, start, stop; log and note reach the file only between
 * start and stop.
 */
package de.garvenor.handy

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.view.Surface
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Records the camera into files/recordings/<time>/: info.json, video.mp4 (fed through a surface)
 * and steps.jsonl, one JSON line per engine step or note.
 */
class Recorder(private val context: Context) {
    var active = false
        private set
    var folder: File? = null
        private set
    private var media: MediaRecorder? = null
    private var lines: Writer? = null

    fun prepare(width: Int, height: Int, info: JSONObject): Surface {
        val dir = File(context.filesDir, "recordings/" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()))
        dir.mkdirs()
        File(dir, "info.json").writeText(info.toString(2))
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            recorder.setVideoFrameRate(30)
            recorder.setVideoEncodingBitRate(10_000_000)
            recorder.setOutputFile(File(dir, "video.mp4").path)
            recorder.prepare()
        } catch (e: Exception) {
            // A failed setup releases the half-configured recorder and rethrows, leaving media and
            // folder unchanged.
            recorder.release()
            throw e
        }
        media = recorder
        folder = dir
        return recorder.surface
    }

    fun start() {
        val dir = folder ?: return
        media?.start()
        synchronized(this) { lines = File(dir, "steps.jsonl").bufferedWriter() }
        active = true
    }

    fun stop() {
        active = false
        // MediaRecorder.stop throws when no valid frames were recorded; release must still run, so
        // the failure is swallowed here.
        runCatching { media?.stop() }
        media?.release()
        media = null
        // This uses the same lock as write, so a line is never written while the writer is being
        // closed or swapped.
        synchronized(this) { lines?.close(); lines = null }
    }

    fun log(step: JSONObject, ms: Double) =
        write(JSONObject().put("kind", "step").put("frame_to_result_ms", ms).put("step", step))

    fun note(kind: String, data: JSONObject) = write(JSONObject().put("kind", kind).put("data", data))

    // Called from the engine thread and the UI thread.
    @Synchronized private fun write(line: JSONObject) {
        // lines is null before start and after stop, so the line is dropped then. The writer is
        // buffered, so lines reach the disk as the buffer fills or when stop closes it.
        val out = lines ?: return
        // put adds wall_ms to the caller's own JSONObject.
        out.write(line.put("wall_ms", System.currentTimeMillis()).toString())
        out.write("\n")
    }
}

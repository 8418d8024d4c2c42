package de.garvenor.handy

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-updating for the Handy app via the server's `/api/phone-updates`
 * endpoints.
 *
 * Checks run periodically on a single background thread. An offered update is
 * validated (version, download path, hash and size), downloaded with the
 * bearer token, verified against the declared size and SHA-256, and installed
 * through one PackageInstaller session. Status changes are reported through
 * [listener].
 */
class Updater(
    private val context: Context,
    private val versionName: String,
    private val versionCode: Int,
    private val token: () -> String?,
    private val listener: (State) -> Unit,
) {
    /** Updater status reported to the listener. */
    data class State(
        val text: String = "",
        /** Manifest of the offered update, or null when the device is current. */
        val offer: JSONObject? = null,
        /** Download progress 0..100, or -1 when not downloading. */
        val percent: Int = -1,
        /** The offered APK is downloaded and hash-verified, ready to install. */
        val ready: Boolean = false,
        /** A download or installation is in flight. */
        val busy: Boolean = false,
    )

    /**
     * Volatile because the UI thread reads it while the executor thread replaces it.
     */
    @Volatile var state = State()
        private set

    private var file: File? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        // Redirects are not followed.
        .followRedirects(false)
        .build()
    /**
     * One thread runs checks, downloads and installs in order, so `file` and the read-modify-write
     * of `state` need no lock.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "examplecorp-updates")
    }
    private val dir = File(context.filesDir, "updates").also { it.mkdirs() }

    private val installResult = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_SUCCESS ->
                    publish(state.copy(text = "Update installiert", busy = false))
                // busy stays true here, and the installer sends a further status broadcast once
                // the user has decided.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val confirm: Intent? =
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    confirm?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                else -> {
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    publish(state.copy(text = "Installation abgebrochen: ${msg ?: "unbekannt"}",
                        busy = false))
                }
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_INSTALL)
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the export flag is passed explicitly. Not exported means only broadcasts
            // from this app, including the installer's PendingIntent, arrive here.
            context.registerReceiver(installResult, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33 a receiver registered at runtime is exported; requiring this app's own
            // signature permission lets only its broadcasts, the installer's PendingIntent among
            // them, arrive here.
            context.registerReceiver(installResult, filter, PERMISSION_INSTALL, null)
        }
        // runCatching keeps the schedule alive, because an exception escaping a scheduled task
        // cancels all of its later runs. The first check runs after 20 s, and each later one
        // starts 600 s after the previous one ends.
        exec.scheduleWithFixedDelay({ runCatching { check() } }, 20, 600, TimeUnit.SECONDS)
    }

    /** Manual "check now" — runs off the main thread, reports through [listener]. */
    fun checkNow() {
        exec.execute {
            runCatching { check() }.onFailure { e ->
                // The scheduled checks fail silently; a manual check reports the error.
                publish(state.copy(text = "Update-Prüfung: ${e.message}"))
            }
        }
    }

    /**
     * Download the offered update (or reuse an already verified one), verify
     * hash + size, and hand it to the installer.
     */
    fun downloadAndInstall() {
        exec.execute {
            val offer = state.offer ?: return@execute
            // This runs on the executor, so a second tap queues behind the first and then sees
            // busy.
            if (state.busy) return@execute
            publish(state.copy(text = "Update wird geladen …", percent = 0, busy = true))
            try {
                // A cached APK is reused only while it is still marked ready and present.
                // Otherwise the offer is downloaded again.
                val apk = file?.takeIf { state.ready && it.exists() } ?: download(offer)
                file = apk
                publish(state.copy(text = "Update geprüft – Installation …",
                    percent = 100, ready = true))
                install(apk)
            } catch (e: Exception) {
                file?.delete()
                file = null
                publish(state.copy(text = "Update fehlgeschlagen: ${e.message}",
                    percent = -1, ready = false, busy = false))
            }
        }
    }

    /**
     * Returns the settings screen for the per-app "install unknown apps" grant,
     * or null when already allowed.
     */
    fun installPermissionIntent(): Intent? =
        if (context.packageManager.canRequestPackageInstalls()) null
        else Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"))

    fun close() {
        runCatching { context.unregisterReceiver(installResult) }
        exec.shutdown()
    }

    // --- implementation ---------------------------------------------------

    private fun check() {
        val tok = token() ?: return   // not logged in
        val j = Request.Builder()
            .url("$API_BASE/api/phone-updates/check?version=$versionName&code=$versionCode")
            .header("Authorization", "Bearer $tok")
            .build()
            .let { http.newCall(it).execute() }
            .use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                // The body is cut to 64 K characters before parsing.
                JSONObject(r.body?.string().orEmpty().take(64 * 1024))
            }
        if (!j.optBoolean("update_available")) {
            // "Up to date" is published only when clearing an offer or on the first result, so a
            // periodic check does not overwrite other messages.
            if (state.offer != null || state.text.isEmpty()) {
                publish(State("App ist aktuell ($versionName)"))
            }
            return
        }
        // Validate the manifest before use.
        val version = j.optString("version")
        require(VERSION_RE.matches(version)) { "Update-Version ungültig" }
        // The path must match the validated version exactly, so the download cannot be directed
        // elsewhere on the server.
        require(j.optString("download_url") == "/api/phone-updates/download/$version") {
            "Falscher Updatepfad"
        }
        require(HASH_RE.matches(j.optString("file_hash"))) { "Update-Prüfsumme ungültig" }
        val offeredSize = j.optLong("file_size")
        require(offeredSize in 1_000_000..500_000_000) { "Update-Größe ungültig" }
        // If the same version is offered again, the state and any verified file are kept.
        if (state.offer?.optString("version") != version) {
            file = null   // a different version is offered; drop the cached download
            publish(State("Update $version verfügbar", j))
        }
    }

    private fun download(offer: JSONObject): File {
        val tok = token() ?: error("Bitte anmelden")
        val version = offer.getString("version")
        val size = offer.getLong("file_size")
        // Drop any leftover partial/older downloads.
        dir.listFiles()?.forEach { it.delete() }
        val part = File(dir, "$FILE_PREFIX$version$FILE_SUFFIX.part")
        val sha = MessageDigest.getInstance("SHA-256")
        Request.Builder()
            .url(
                "$API_BASE${offer.getString("download_url")}",
            )
            .header("Authorization", "Bearer $tok")
            .build()
            .let { http.newCall(it).execute() }
            .use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                val body = r.body?.byteStream() ?: error("Leere Antwort")
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var received = 0L
                    var lastPct = -1
                    while (true) {
                        val n = body.read(buf)
                        if (n < 0) break
                        received += n
                        // Reject a body larger than the declared size.
                        if (received > size) error("Update größer als angekündigt")
                        out.write(buf, 0, n)
                        sha.update(buf, 0, n)
                        // For example, size 2_000_000 and received 1_000_000 give 50. Publishing
                        // only on change limits the listener to about 101 calls.
                        val pct = (received * 100 / size).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            publish(state.copy(text = "Update wird geladen · $pct %", percent = pct))
                        }
                    }
                    // Together with the overrun check above, this accepts exactly the declared
                    // number of bytes.
                    if (received != size) error("Download unvollständig")
                }
            }
        val digest = sha.digest().joinToString("") { "%02x".format(it) }
        if (digest != offer.getString("file_hash")) {
            part.delete()
            error("Prüfsumme stimmt nicht")   // corrupt or tampered download
        }
        val apk = File(dir, "$FILE_PREFIX$version$FILE_SUFFIX")
        part.renameTo(apk)
        return apk
    }

    private fun install(apk: File) {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 an update of the installing app itself may proceed without a
            // confirmation prompt.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: Exception) {
                session.abandon()   // a failed copy leaves no staged session behind
                throw e
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(
                context, id, Intent(ACTION_INSTALL).setPackage(context.packageName), flags,
            )
            session.commit(pending.intentSender)
        }
    }

    private fun publish(s: State) {
        state = s
        listener(s)
    }

    companion object {
        const val ACTION_INSTALL = "de.garvenor.handy.INSTALL_RESULT"
        private const val PERMISSION_INSTALL = "de.garvenor.handy.permission.INSTALL_RESULT"
        private const val API_BASE = "https://software.examplecorp.example"
        private const val FILE_PREFIX = "ExamplecorpHandy-"
        private const val FILE_SUFFIX = ".apk"
        private val VERSION_RE = Regex("""\d{1,4}\.\d{1,4}\.\d{1,6}""")
        private val HASH_RE = Regex("""[a-f0-9]{64}""")
    }
}

/*
 * End-to-end tests of the calibrated app against CloudServer, whose data lives in a fresh
 * temporary directory. They cover throws and takeout reaching the web game even across a server
 * outage, web commands including a busy board, consent-gated diagnostic reports, and snapshots and
 * raw frames on the media socket. Each test begins with connected(), which prepares account, open
 * game, stored session and calibration before launching. until() and results() poll while working
 * the app, and close() shuts the app down before the server.
 */
package de.garvenor.handy

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.widget.TextView
import de.garvenor.handy.stubs.CloudServer
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Delivery, commands, media and reports through the camera, engine and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CloudGameTest {
    /**
     * Each test gets its own started server, since JUnit builds a new instance per test.
     */
    private val server = CloudServer(Files.createTempDirectory("cloud").toFile()).start()
    private val app = AppHarness()

    @After fun close() {
        app.close()
        server.close()
    }

    /** A calibrated phone with a stored session of anna's and an open web game, connected. */
    private fun connected() {
        server.account("anna", "geheim", 7)
        server.openGame("anna")
        // The session is obtained with this phone's own hardware id, so the app restores it as its
        // own on launch.
        Settings(app.app).token = server.login(JSONObject().put("username", "anna").put("password", "geheim")
            .put("hardware_id", Settings(app.app).hardwareId).put("client_type", "desktop")).second.getString("token")
        app.calibrated()
        app.launch()
        // Waiting for the web-game line ensures the board socket is up before any test acts.
        until("Web-Spiel") { "Mit Web-Spiel verbunden" in cloud() }
        app.frames(2)
    }

    private fun cloud() = app.field<TextView>("cloudText").text.toString()

    /**
     * Each round works the app for 20 ms, then sleeps 10 ms. A timeout failure includes the
     * current cloud text to show where delivery stopped.
     */
    private fun until(what: String, seconds: Long = 20, ok: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!ok()) {
            check(System.nanoTime() < end) { "Zeit abgelaufen: $what\n${cloud()}" }
            app.idle(20)
            Thread.sleep(10)
        }
    }

    /**
     * Each event becomes "<id part after #> <segment, else event> <session>/<turn>". For example,
     * identity r:1:2 with sequence 1, T20, game-1, turn 1 gives "1 T20 game-1/1".
     */
    private fun events() = server.read { events.map { "${it.optString("id").substringAfter('#')} " +
        it.getJSONObject("data").let { d -> d.optString("segment").ifEmpty { d.optString("event") } } +
        " ${it.optString("gameSessionId")}/${it.optInt("turnId")}" } }

    @Test fun countedThrowsAndTakeoutReachTheWebGameAlsoAfterAnOutage() {
        connected()
        app.click("Spielen")
        // A dart at (0, −103) mm lands in the treble twenty.
        app.scene = Scene(app.board, listOf(0.0 to -103.0))
        until("Wurf 1 geliefert") { app.frames(); "Zuletzt: v180.throw T20: accepted" in cloud() }
        assertEquals(listOf("1 T20 game-1/1"), events())
        until("Board-Zustand") { app.frames(); server.boardState("anna")?.optInt("dartCount") == 1 }

        // Counted while the stand-in is down: it waits in the outbox and goes out after (at the
        // latest when the unanswered send times out and the socket is renewed).
        server.stop()
        // The second dart at (0, 60) mm counts as S3 while the server is stopped.
        app.scene = Scene(app.board, listOf(0.0 to -103.0, 0.0 to 60.0))
        until("Wurf 2") { app.frames(); app.field<TextView>("infoText").text.startsWith("Wurf 2: S3") }
        // Exactly this one throw is queued for account 7 on this hardware id.
        assertEquals(1, app.field<Outbox>("outbox").pending("7", Settings(app.app).hardwareId))
        server.start()
        // Forty seconds leaves room for the send timeout and socket renewal that may precede
        // delivery.
        until("Wurf 2 geliefert", 40) { "Zuletzt: v180.throw S3: accepted" in cloud() }

        // An empty board means the darts were pulled, which produces the takeout events.
        app.scene = Scene(app.board)
        until("Entnahme geliefert") { app.frames(); "Zuletzt: v180.takeout takeout_finished: accepted" in cloud() }
        // Takeout start and finish share the turn but carry sequence 1 and 2 after the #.
        assertEquals(listOf("1 T20 game-1/1", "1 S3 game-1/1", "1 takeout_started game-1/1", "2 takeout_finished game-1/1"), events())
    }

    /** The results for a request as "status message", once [count] arrived; frames go on meanwhile. */
    private fun results(id: String, count: Int): List<String> {
        // Frames keep running because some results only arrive after analysed frames.
        until("$count Ergebnisse für $id") { app.frames(); server.results(id).size >= count }
        return server.results(id).map { it.optString("status") + " " + it.optString("message") }
    }

    @Test fun commandsFromTheWebGameCompleteFailOrFindTheBoardBusy() {
        connected()
        // Both arrive before the phone runs either: the second finds the board busy.
        val start = server.command("anna", "start")
        val stop = server.command("anna", "stop")
        // This loop never works the app, so both commands are accepted before the phone executes
        // either. The stop then meets a board still busy with the start.
        val end = System.nanoTime() + 10_000_000_000L
        while (server.results(start).isEmpty() || server.results(stop).isEmpty()) {
            check(System.nanoTime() < end) { "keine Annahme" }
            Thread.sleep(10)
        }
        assertEquals(listOf("accepted Am Board empfangen", "completed Board bereit"), results(start, 2))
        assertEquals(listOf("accepted Am Board empfangen", "failed BOARD_BUSY"), results(stop, 2))

        // With the calibrated scene, reset and calibrate both end with the board ready.
        assertEquals("completed Board bereit", results(server.command("anna", "reset"), 2)[1])
        assertEquals("completed Board bereit", results(server.command("anna", "calibrate"), 2)[1])
        // A plain scene gives the calibration nothing to find, so it is refused with a reason
        // after the prefix.
        app.scene = Scene(app.board, plain = true)
        val failed = results(server.command("anna", "calibrate"), 2)[1]
        assertTrue(failed, failed.startsWith("failed Kalibrierung abgelehnt: "))
    }

    @Test fun reportsStayLocalWithoutConsentAndArriveWithIt() {
        connected()
        val uploader = app.field<ReportUploader>("uploader")
        fun consent(button: Int) {
            until("Zustimmungsfrage") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            app.idle(100)
        }
        // "Nicht senden": the manifest waits in the outbox, nothing goes up.
        consent(DialogInterface.BUTTON_NEGATIVE)
        // Without consent the manifest stays queued and no report reaches the server.
        until("Manifest wartet") { uploader.pending > 0 }
        assertTrue(server.read { reports.isEmpty() })

        app.click("Einstellungen")
        app.click("Diagnose-Berichte senden")
        consent(DialogInterface.BUTTON_POSITIVE)
        // Back from the settings screen, so "Spielen" is reachable.
        app.activity.onBackPressed()
        app.click("Spielen")
        // One treble twenty and then an empty board finish a round, which writes the round files.
        app.scene = Scene(app.board, listOf(0.0 to -103.0))
        until("Wurf") { app.frames(); app.find("60 Punkte") != null }
        app.scene = Scene(app.board)
        until("Runde 2") { app.frames(); app.find("RUNDE 2") != null }
        val wanted = listOf("setup/manifest.json", "-armed.json", "-ui_play.jpg", "round-a1-r1/steps.jsonl",
            "round-a1-r1/index.html", "round-a1-r1/event-0001.json", "round-a1-r1/event-0001.jpg")
        // Report keys are matched by suffix, since their prefix holds the hardware id and the
        // upload session.
        until("Berichtsdateien") { server.read { wanted.all { w -> reports.keys.any { it.endsWith(w) } } } }
        assertTrue(server.read { reports.keys.all { it.startsWith(Settings(app.app).hardwareId + "/" + uploader.session + "/") } })
        // The diagnostics line counts what went up.
        until("Diagnosezeile") {
            // The line must show the uploaded count with nothing waiting, and that count must
            // equal what the server holds.
            app.field<TextView>("diagnosticsText").text.toString() == "Diagnose: ${uploader.uploaded} hochgeladen, 0 wartend" &&
                uploader.uploaded == server.read { reports.size }
        }
    }

    @Test fun snapshotAndRawStreamGoOutOnTheMediaSocket() {
        connected()
        server.media("anna", JSONObject().put("type", "snapshot_warped_all"))
        until("Board-Bild") { server.read { frames.isNotEmpty() } }
        val shot = server.read { frames.first() }
        // Header byte: camera 0 with bit 4 for board-warped, then the JPEG with its APP15 geometry.
        assertEquals(16, shot[0].toInt())
        // After the header byte come the JPEG start marker FF D8 and the APP15 marker FF EF.
        assertEquals(listOf(0xFF, 0xD8, 0xFF, 0xEF), (1..4).map { shot[it].toInt() and 0xFF })
        // The APP15 payload starts at offset 7: one header byte, two for the start marker, two for
        // the APP15 marker, two for its length.
        assertTrue(String(shot, 7, 40, Charsets.US_ASCII).startsWith("V180:{\"v\":1,\"radiusMm\":255.000000"))
        // Decoding from offset 1 skips the header byte. The board-warped image is square, 960×960.
        val board = BitmapFactory.decodeByteArray(shot, 1, shot.size - 1)
        assertEquals(960 to 960, board.width to board.height)

        server.media("anna", JSONObject().put("type", "start_stream").put("camId", 0).put("fps", 10))
        // Raw frames carry header 0, camera 0 without the board-warped bit. At least two must
        // arrive to show a stream rather than a single shot.
        until("Rohbilder") { server.read { frames.count { it[0].toInt() == 0 } } >= 2 }
        val raw = server.read { frames.last { it[0].toInt() == 0 } }
        assertEquals(720, BitmapFactory.decodeByteArray(raw, 1, raw.size - 1).width)
        // The phone also acknowledges start_stream with an ack message.
        assertTrue(server.read { messages.any { it.optString("type") == "ack" && it.optString("command") == "start_stream" } })
    }
}

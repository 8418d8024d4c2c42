/*
 * Tests how the logged-in app handles web-game commands and server-pushed settings that reach it
 * over the board socket from CloudServer. Each test launches, logs in and waits until online
 * before the server sends anything. results() waits until a request id has collected enough
 * results and turns them into "status message" strings for comparison. The settings test also
 * checks that server switches for diagnostic reports take effect only after consent on the phone.
 */
package de.garvenor.handy

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Commands and settings from the web game through the board socket. */
@RunWith(RobolectricTestRunner::class)
class CloudBoardTest : CloudHarness() {
    /** The results for a request as "status message", waiting until [count] arrived. */
    private fun results(id: String, count: Int): List<String> {
        // It waits for at least count results, so a later call with a higher count also sees the
        // earlier ones.
        until("$count Ergebnisse für $id") { server.results(id).size >= count }
        return server.results(id).map { it.optString("status") + " " + it.optString("message") }
    }

    @Test fun commandsCompleteFailAndAreChecked() {
        launch()
        login()
        until("verbunden") { online() }

        val stop = server.command("anna", "stop")
        // Each executed command yields an acceptance first and its outcome second.
        assertEquals(listOf("accepted Am Board empfangen", "completed Erkennung gestoppt"), results(stop, 2))
        // A repeated request id gets the stored result without running again.
        server.command("anna", "stop", requestId = stop)
        assertEquals("completed Erkennung gestoppt", results(stop, 3)[2])
        // The pause gives a wrongly re-executed stop time to add a fourth result. Exactly three
        // results means the stored one was only replayed.
        Thread.sleep(300)
        assertEquals(3, server.results(stop).size)

        // This phone was never calibrated, so start fails with a code and calibrate asks for the
        // tap on the twenty.
        assertEquals("failed NO_CALIBRATION", results(server.command("anna", "start"), 2)[1])
        assertEquals("failed Erstkalibrierung am Handy nötig (auf die 20 tippen)",
            results(server.command("anna", "calibrate"), 2)[1])

        val now = System.currentTimeMillis()
        // An expiry one second in the past and one ten minutes ahead are both refused. Each gets a
        // single failed result and no acceptance.
        for (expires in listOf(now - 1_000, now + 600_000)) {
            assertEquals(listOf("failed COMMAND_EXPIRED_OR_CLOCK_MISMATCH"),
                results(server.command("anna", "start", expiresAt = expires), 1))
        }
        // A reset without an empty-board confirmation is refused before it is accepted.
        assertEquals(listOf("failed EMPTY_BOARD_CONFIRMATION_REQUIRED"),
            results(server.command("anna", "reset", emptyConfirmed = null), 1))
        // Request ids with a space, a non-ASCII letter, or 81 characters are all rejected.
        for (bad in listOf("a b", "zähler-1", "x".repeat(81))) {
            assertEquals(listOf("failed REQUEST_ID_REQUIRED"), results(server.command("anna", "stop", requestId = bad), 1))
        }
    }

    @Test fun serverSettingsChangeRadiusAndDiagnosticsOnlyWithConsent() {
        launch()
        login()
        until("verbunden") { online() }
        until("Zustimmungsfrage") { dialogTitle() == "Diagnose-Berichte (freiwillig)" }
        // Declining here leaves diagnostic uploads off, which the server must not override.
        press(DialogInterface.BUTTON_NEGATIVE)

        // Without consent on the phone the server cannot turn reports on; the settings come in order.
        server.setting("anna", "set_diagnostic_reports", true)
        server.setting("anna", "set_miss_surround", true)
        // Because settings are applied in order, seeing 300 mm proves the earlier reports switch
        // was already handled. The check below is therefore not racing it.
        until("300 mm") { settings.detection.missRadiusMm == 300.0 }
        assertFalse(settings.diagnosticsUpload)
        server.setting("anna", "set_miss_surround", false)
        // Turning the surround off brings the radius back to 240 mm.
        until("240 mm") { settings.detection.missRadiusMm == 240.0 }

        // Consent given on the phone: the server may switch them off and on again.
        phone.click("Einstellungen")
        phone.click("Diagnose-Berichte senden")
        until("Zustimmungsfrage") { dialogTitle() == "Diagnose-Berichte (freiwillig)" }
        press(DialogInterface.BUTTON_POSITIVE)
        // press() works the app once, so the consent is already stored when checked.
        assertTrue(settings.diagnosticsUpload)
        server.setting("anna", "set_diagnostic_reports", false)
        until("aus vom Server") { !settings.diagnosticsUpload }
        server.setting("anna", "set_diagnostic_reports", true)
        until("an vom Server") { settings.diagnosticsUpload }
    }
}

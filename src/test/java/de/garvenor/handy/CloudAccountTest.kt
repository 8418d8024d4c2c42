package de.garvenor.handy

import android.content.DialogInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudAccountTest : CloudHarness() {
    private fun boardLogin(force: Boolean) = server.login(
        JSONObject().put("username", "anna").put("password", "geheim").put("hardware_id", "board-pc")
            .put("client_type", "desktop").put("force_desktop_transfer", force),
    ).first

    @Test fun loginRestoreLogoutTransferAndTakeover() {
        launch()
        login(password = "falsch")
        until("abgelehnt") { shown("Benutzername oder Passwort falsch (HTTP 401)") }
        login()
        until("angemeldet") { online() }
        val first = settings.token

        // Restart: the stored session comes back through the heartbeat, which rotates the token.
        launch()
        until("wiederhergestellt") { online() }
        assertNotEquals(first, settings.token)

        logout()
        assertNull(settings.token)

        // Another board device of the account is active: 409, the transfer dialog, takeover.
        assertEquals(200, boardLogin(false))
        login()
        until("Übernahme-Dialog") { dialogTitle() == "Board bereits aktiv" }
        press(DialogInterface.BUTTON_POSITIVE)
        until("übernommen") { online() }
        assertEquals(409, boardLogin(false))

        // The board PC takes the account back: the phone is signed off on its next check.
        assertEquals(200, boardLogin(true))
        until("Socket getrennt") { !server.connected("anna") }
        launch()
        until("abgemeldet-Dialog") { dialogTitle() == "Handy abgemeldet" }
        assertNull(settings.token)
    }
}

package de.garvenor.handy

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Settings as SystemSettings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing through presence and the app update. */
@RunWith(RobolectricTestRunner::class)
class CloudServicesTest : CloudHarness() {
    @Test fun pairingThroughPresenceAndPeers() {
        // A second phone of the account is present: this main phone takes its address and PIN.
        server.announce("anna", "phone-2", "second", "http://127.0.0.1:8555", "4711")
        launch()
        login()
        until("Zweithandy übernommen") { settings.secondAddress == "127.0.0.1:8555" && settings.secondPin == "4711" }
        assertFalse(settings.secondCamera)

        // A main phone is present: logging in here makes this phone the second camera.
        logout()
        server.announce("anna", "phone-main", "main")
        login()
        until("Zweitgerät-Dialog") { dialogTitle() == "Zweitgerät erkannt" }
        assertTrue(settings.secondCamera)
        // Restarted in that role the phone keeps its session as camera and holds no board socket.
        launch()
        until("Zweitkamera") { shown("Dieses Handy ist Zweitkamera") && shown("anna") }
        assertFalse(server.connected("anna"))
    }

    @Test fun updateOfferedDownloadedVerifiedAndInstalled() {
        val apk = ByteArray(1_100_000) { (it * 31 % 251).toByte() }
        server.offer("0.2.0", apk)
        launch()
        login()
        until("Angebot") { dialogTitle() == "Update 0.2.0 verfügbar" }
        press(DialogInterface.BUTTON_POSITIVE)
        // Without the install permission the phone asks for it first.
        assertEquals("Updates erlauben", dialogTitle())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(SystemSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val installer = app.packageManager.packageInstaller
        val finished = ArrayList<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { finished.add(success) }
        }, Handler(Looper.getMainLooper()))
        phone.click("Einstellungen")
        phone.click("Update 0.2.0 installieren")
        // Robolectric's installer takes the committed session at once and answers without a status
        // (the update button comes back); the system's success follows here.
        until("Sitzung übergeben") {
            finished == listOf(true) && (phone.find("Update 0.2.0 installieren")?.parent as? View)?.isEnabled == true
        }
        app.sendBroadcast(Intent(Updater.ACTION_INSTALL).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        until("installiert") { shown("Update installiert") }
        assertTrue(server.read { log.contains("download 0.2.0") })

        // A newer file whose bytes no longer match the offered hash is refused.
        server.offer("0.3.0", apk)
        logout()
        login()
        until("zweites Angebot") { dialogTitle() == "Update 0.3.0 verfügbar" }
        server.offer("0.3.0", apk.reversedArray())
        press(DialogInterface.BUTTON_POSITIVE)
        phone.click("Einstellungen")
        until("Prüfsumme") { shown("Update fehlgeschlagen: Prüfsumme stimmt nicht") }
        assertEquals(listOf(true), finished)
    }
}

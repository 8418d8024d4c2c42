package de.garvenor.handy

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.provider.Settings as SystemSettings
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10 pairing through presence and J15 the app update. */
@RunWith(RobolectricTestRunner::class)
class CloudServicesTest : CloudHarness() {
    @Test fun pairingThroughPresenceAndPeers() {
        // A second phone of the account is present: this main phone takes its address and PIN.
        server.announce("anna", "phone-2", "second", "http://127.0.0.1:8555", "4711")
        var a = launch()
        login(a)
        until("Zweithandy übernommen") { settings.secondAddress == "127.0.0.1:8555" && settings.secondPin == "4711" }
        assertFalse(settings.secondCamera)

        // A main phone is present: logging in here makes this phone the second camera.
        logout(a)
        server.announce("anna", "phone-main", "main")
        login(a)
        until("Zweitgerät-Dialog") { dialogTitle() == "Zweitgerät erkannt" }
        assertTrue(settings.secondCamera)
        // Restarted in that role the phone keeps its session as camera and holds no board socket.
        a = launch()
        until("Zweitkamera") { shown(a, "Dieses Handy ist Zweitkamera") && shown(a, "anna") }
        assertFalse(server.connected("anna"))
    }

    @Test fun updateOfferedDownloadedVerifiedAndInstalled() {
        val apk = ByteArray(1_100_000) { (it * 31 % 251).toByte() }
        server.offer("0.2.0", apk)
        val a = launch()
        login(a)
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
        click(a, "Einstellungen")
        click(a, "Update 0.2.0 installieren")
        // Robolectric's installer takes the committed session at once and answers without a status
        // (the update button comes back); the system's success follows here.
        until("Sitzung übergeben") {
            finished == listOf(true) && views(a).any { it.isClickable && it.isEnabled && (it as? ViewGroup)
                ?.findViewWithTag<TextView>("text")?.text == "Update 0.2.0 installieren" }
        }
        app.sendBroadcast(Intent(Updater.ACTION_INSTALL).setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        until("installiert") { shown(a, "Update installiert") }
        assertTrue(server.read { log.contains("download 0.2.0") })

        // A newer file whose bytes no longer match the offered hash is refused.
        server.offer("0.3.0", apk)
        logout(a)
        login(a)
        until("zweites Angebot") { dialogTitle() == "Update 0.3.0 verfügbar" }
        server.offer("0.3.0", apk.reversedArray())
        press(DialogInterface.BUTTON_POSITIVE)
        click(a, "Einstellungen")
        until("Prüfsumme") { shown(a, "Update fehlgeschlagen: Prüfsumme stimmt nicht") }
        assertEquals(listOf(true), finished)
    }
}

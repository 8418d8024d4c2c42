package de.garvenor.handy

import android.app.AlertDialog
import android.widget.EditText
import de.garvenor.handy.stubs.CloudServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity on [AppHarness], not logged in, against the cloud stand-in: start, wait, log in, dialogs. */
abstract class CloudHarness {
    @get:Rule val temp = TemporaryFolder()
    lateinit var server: CloudServer
    val phone = AppHarness().also { Settings(it.app).token = null }
    val app get() = phone.app
    val settings get() = Settings(app)

    @Before fun startServer() {
        server = CloudServer(temp.newFolder("cloud")).start()
        server.account("anna", "geheim", 7)
    }

    @After fun stopAll() {
        phone.close()
        server.close()
    }

    /** Starts the app anew, as after a restart. */
    fun launch() {
        phone.close()
        phone.launch()
    }

    /** Polls [ok] for up to [ms], working the app in between. */
    fun until(what: String, ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (true) {
            phone.idle(20)
            if (ok()) return
            check(System.nanoTime() < end) { "Zeit abgelaufen: $what" }
            Thread.sleep(20)
        }
    }

    fun shown(text: String) = phone.find(text) != null

    /** Logged in as anna with the board socket granted, as the Cloud tile shows it. */
    fun online() = shown("anna") && (shown("Cloud verbunden") || shown("Web-Spiel verbunden"))

    /** Logs in from the account screen. */
    fun login(user: String = "anna", password: String = "geheim") {
        if (!shown("Anmelden")) phone.click("Konto")
        phone.field<EditText>("loginUser").setText(user)
        phone.field<EditText>("loginPass").setText(password)
        phone.click("Anmelden")
    }

    fun logout() {
        if (!shown("Konto")) phone.activity.onBackPressed()
        phone.click("Konto")
        phone.click("Abmelden")
        until("abgemeldet") { shown("Anmelden") }
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogTitle(): String? = dialog()?.takeIf { it.isShowing }?.let { shadowOf(it).title?.toString() }

    fun press(which: Int) {
        dialog()!!.getButton(which).performClick()
        phone.idle(0)
    }
}

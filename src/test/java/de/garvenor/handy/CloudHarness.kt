package de.garvenor.handy

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.garvenor.handy.stubs.CloudServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity against the cloud stand-in: start, find, click, wait. */
abstract class CloudHarness {
    @get:Rule val temp = TemporaryFolder()
    lateinit var server: CloudServer
    private var controller: ActivityController<MainActivity>? = null
    val app get() = RuntimeEnvironment.getApplication()
    val settings get() = Settings(app)

    @Before fun startServer() {
        server = CloudServer(temp.newFolder("cloud")).start()
        server.account("anna", "geheim", 7)
    }

    @After fun stopAll() {
        quit()
        server.close()
    }

    fun launch(): MainActivity {
        quit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller!!.get()
    }

    fun quit() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /** Polls [ok] for up to [ms], running the main looper in between. */
    fun until(what: String, ms: Long = 15_000, ok: () -> Boolean) = until({ what }, ms, ok)

    fun until(what: () -> String, ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.nanoTime() < end) { "Zeit abgelaufen: ${what()}" }
            Thread.sleep(20)
        }
    }

    fun views(a: MainActivity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    fun shown(a: MainActivity, text: String) = views(a).any { it is TextView && it.text.toString() == text }

    fun texts(a: MainActivity) = views(a).filterIsInstance<TextView>().joinToString("\n") { it.text }

    fun click(a: MainActivity, text: String) {
        fun target(v: View): View? = if (v.isClickable) v else (v.parent as? View)?.let(::target)
        views(a).filter { it is TextView && it.text.toString() == text }.firstNotNullOfOrNull(::target)
            ?.performClick() ?: error("kein „$text“")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logged in as anna with the board socket granted, as the Cloud tile shows it. */
    fun online(a: MainActivity) = shown(a, "anna") && (shown(a, "Cloud verbunden") || shown(a, "Web-Spiel verbunden"))

    /** Logs in from the account screen. */
    fun login(a: MainActivity, user: String = "anna", password: String = "geheim") {
        if (!shown(a, "Anmelden")) click(a, "Konto")
        val fields = views(a).filterIsInstance<EditText>()
        fields.first { it.hint == "Benutzername" }.setText(user)
        fields.first { it.hint == "Passwort" }.setText(password)
        click(a, "Anmelden")
    }

    fun logout(a: MainActivity) {
        if (!shown(a, "Konto")) a.onBackPressed()
        click(a, "Konto")
        click(a, "Abmelden")
        until("abgemeldet") { shown(a, "Anmelden") }
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogTitle(): String? = dialog()?.takeIf { it.isShowing }?.let { shadowOf(it).title?.toString() }

    fun press(which: Int) {
        dialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

package de.garvenor.handy

import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Start, screens, layout and dimming through MainActivity (J1, J18, J19, J4's dimming). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private var controller: ActivityController<MainActivity>? = null

    @After fun close() { controller?.pause()?.stop()?.destroy() }

    private fun launch(session: Boolean): MainActivity {
        if (session) Settings(RuntimeEnvironment.getApplication()).token = "gespeichert"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(100)
        return controller!!.get()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun root(a: MainActivity) = a.window.decorView

    /** The shown view whose text is [text], or null. */
    private fun find(view: View, text: String): TextView? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun click(a: MainActivity, text: String) {
        var view: View = find(root(a), text) ?: error("kein „$text“")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(100)
    }

    @Test fun startsWithTilesWhenLoggedInAndWithTheGateWithout() {
        val home = launch(session = true)
        for (tile in listOf("KALIBRIERUNG", "CLOUD", "FERNBEDIENUNG", "ZWEITES HANDY", "DIAGNOSE / UPDATE")) {
            assertNotNull(tile, find(root(home), tile))
        }
        assertNotNull(find(root(home), "Spielen"))
        assertEquals("Nicht kalibriert", find(root(home), "Nicht kalibriert")?.text.toString())
        close()

        Settings(RuntimeEnvironment.getApplication()).token = null
        val gate = launch(session = false)
        assertNull(find(root(gate), "Spielen"))
        assertNotNull(find(root(gate), "Anmelden"))
        val fields = ArrayList<EditText>()
        fun collect(v: View) { if (v is EditText && v.isShown) fields.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(root(gate))
        assertEquals(listOf("Benutzername", "Passwort"), fields.map { it.hint.toString() })
    }

    @Test fun everyScreenOpensFromHomeAndBackReturns() {
        val a = launch(session = true)
        for ((button, title) in listOf("Einstellungen" to "Einstellungen", "Konto" to "Konto", "Kalibrieren" to "Kalibrieren", "Spielen" to "Kalibrieren")) {
            click(a, button)
            assertNotNull(button, find(root(a), title))
            assertNull(find(root(a), "Einstellungen").takeIf { title != "Einstellungen" && button != "Einstellungen" })
            a.onBackPressed()
            idle(100)
            assertNotNull(find(root(a), "Spielen"))
        }
        // The settings hold the remote PIN, the switches and the legal links.
        click(a, "Einstellungen")
        assertNotNull(find(root(a), "Impressum"))
        assertNotNull(find(root(a), "Beim Spielen abdunkeln"))
        a.onBackPressed()
        click(a, "Konto")
        click(a, "Anmelden")
        assertNotNull(find(root(a), "Benutzername und Passwort eingeben."))
    }

    @Test fun landscapeLaysTheRowsSideBySide() {
        val a = launch(session = true)
        val config = Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        RuntimeEnvironment.setQualifiers("land")
        controller!!.configurationChange(config)
        idle(100)
        // label → button → column → home row
        fun rowOf(text: String) = find(root(a), text)!!.parent.parent.parent as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, rowOf("Spielen").orientation)
        RuntimeEnvironment.setQualifiers("port")
        controller!!.configurationChange(Configuration(config).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        idle(100)
        assertEquals(LinearLayout.VERTICAL, rowOf("Spielen").orientation)
    }

    @Test fun playDimsAfterTwentySecondsAndATouchWakes() {
        val app = AppHarness()
        val cloth = "Spiel läuft – tippen zum Aufwecken"
        try {
            app.calibrated()
            val a = app.launch()
            app.frames(2)
            app.click("Spielen")
            assertEquals("Bereit – werfen!", app.field<TextView>("statusText").text.toString())
            app.idle(19_000)
            assertNull(app.find(cloth))
            app.idle(1_500)
            assertNotNull(app.find(cloth))
            assertEquals(0.01f, a.window.attributes.screenBrightness, 1e-6f)
            val now = SystemClock.uptimeMillis()
            a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            app.idle(100)
            assertNull(app.find(cloth))
            assertTrue(a.window.attributes.screenBrightness < 0f)
        } finally {
            app.close()
        }
    }
}

/*
 * Drives MainActivity through the AppHarness helper under Robolectric. The tests cover launching
 * with and without a stored token, opening each home screen and going back, switching orientation,
 * and dimming during play. close runs after every test, including tests that already closed and
 * relaunched partway through.
 */
package de.garvenor.handy

import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Start, screens, layout and dimming through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = AppHarness()

    @After fun close() = app.close()

    /**
     * A plain launch must show the home tiles; after the token is cleared, a second launch must
     * show the login gate instead.
     */
    @Test fun startsWithTilesWhenLoggedInAndWithTheGateWithout() {
        app.launch()
        for (tile in listOf("KALIBRIERUNG", "CLOUD", "FERNBEDIENUNG", "ZWEITES HANDY", "DIAGNOSE / UPDATE")) {
            assertNotNull(tile, app.find(tile))
        }
        assertNotNull(app.find("Spielen"))
        assertNotNull(app.find("Nicht kalibriert"))
        // The activity is closed before the token changes, so the next launch reads the cleared
        // Settings.
        app.close()

        Settings(app.app).token = null
        app.launch()
        assertNull(app.find("Spielen"))
        assertNotNull(app.find("Anmelden"))
        val fields = ArrayList<EditText>()
        // Walks the view tree depth first and keeps only EditTexts that are shown, so the list
        // follows layout order and hidden fields are left out.
        fun collect(v: View) { if (v is EditText && v.isShown) fields.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(app.activity.window.decorView)
        assertEquals(listOf("Benutzername", "Passwort"), fields.map { it.hint.toString() })
    }

    @Test fun everyScreenOpensFromHomeAndBackReturns() {
        val a = app.launch()
        // "Spielen" without a calibration leads to the calibrate screen.
        for ((button, title) in listOf("Einstellungen" to "Einstellungen", "Konto" to "Konto", "Kalibrieren" to "Kalibrieren", "Spielen" to "Kalibrieren")) {
            // Each pass goes back and idles for 100 ms; the Spielen button must then be visible
            // again before the next button is clicked.
            app.click(button)
            assertEquals(title, app.field<TextView>("barTitle").text.toString())
            a.onBackPressed()
            app.idle(100)
            assertNotNull(app.find("Spielen"))
        }
        app.click("Einstellungen")
        assertNotNull(app.find("Impressum"))
        assertNotNull(app.find("Beim Spielen abdunkeln"))
        a.onBackPressed()
        app.click("Konto")
        // Anmelden is clicked with nothing typed in, so the prompt for both fields must appear.
        app.click("Anmelden")
        assertNotNull(app.find("Benutzername und Passwort eingeben."))
    }

    @Test fun landscapeLaysTheRowsSideBySide() {
        app.launch()
        // The harness keeps its ActivityController private, so the test reads it by reflection to
        // send configuration changes.
        val controller = AppHarness::class.java.getDeclaredField("controller").apply { isAccessible = true }
            .get(app) as ActivityController<*>
        // label → button → column → home row
        fun row() = app.find("Spielen")!!.parent.parent.parent as LinearLayout
        for ((qualifier, orientation, expected) in listOf(
            Triple("land", Configuration.ORIENTATION_LANDSCAPE, LinearLayout.HORIZONTAL),
            Triple("port", Configuration.ORIENTATION_PORTRAIT, LinearLayout.VERTICAL),
        )) {
            // The qualifiers decide which resources are used, and the configuration change then
            // reaches the activity; landscape comes first, so the portrait pass also checks the
            // switch back.
            RuntimeEnvironment.setQualifiers(qualifier)
            controller.configurationChange(Configuration(app.activity.resources.configuration).apply { this.orientation = orientation })
            app.idle(100)
            assertEquals(expected, row().orientation)
        }
    }

    @Test fun playDimsAfterTwentySecondsAndATouchWakes() {
        val cloth = "Spiel läuft – tippen zum Aufwecken"
        app.calibrated()
        val a = app.launch()
        app.frames(2)
        app.click("Spielen")
        assertEquals("Bereit – werfen!", app.field<TextView>("statusText").text.toString())
        // After 19 s of idle the screen must still be lit, and 1.5 s more must dim it, so the
        // delay falls between 19 and 20.5 s.
        app.idle(19_000)
        assertNull(app.find(cloth))
        app.idle(1_500)
        assertNotNull(app.find(cloth))
        // 0.01 is the window's dimmed brightness.
        assertEquals(0.01f, a.window.attributes.screenBrightness, 1e-6f)
        val now = SystemClock.uptimeMillis()
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        app.idle(100)
        assertNull(app.find(cloth))
        // A negative screenBrightness means the window no longer overrides the system brightness.
        assertTrue(a.window.attributes.screenBrightness < 0f)
    }
}

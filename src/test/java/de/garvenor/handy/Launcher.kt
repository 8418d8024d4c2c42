package de.garvenor.handy

// Starts the app as a phone would run it, with the stand-ins (README, "Start the app"); its name
// keeps it out of the test run: mvn test -Dtest=Launcher [-Dlogin=user:password] [-Dminutes=5]

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import de.garvenor.handy.stubs.CloudServer
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @Test fun run() {
        val server = CloudServer(Files.createTempDirectory("cloud").toFile()).start()
        server.account("demo", "demo180", 1)
        server.openGame("demo")
        val app = AppHarness()
        Settings(app.app).token = null   // a fresh install: the account screen comes first
        shadowOf(app.app).denyPermissions(Manifest.permission.CAMERA)
        val activity = app.launch()
        System.getProperty("login")?.split(':', limit = 2)?.takeIf { it.size == 2 }?.let { (user, password) ->
            app.field<EditText>("loginUser").setText(user)
            app.field<EditText>("loginPass").setText(password)
            app.click("Anmelden")
        }
        println("Fernbedienung: http://127.0.0.1:${app.field<WebRemote>("remote").port} · PIN ${Settings(app.app).remotePin}")
        shot(activity, "start")
        // The main looper follows real time, one camera frame a pass.
        val end = System.currentTimeMillis() + (System.getProperty("minutes")?.toDoubleOrNull() ?: 5.0) * 60_000
        var last = System.currentTimeMillis()
        var asked = false
        while (System.currentTimeMillis() < end) {
            // The user allows the camera when the app asks.
            shadowOf(activity).lastRequestedPermission?.takeIf { !asked }?.let {
                asked = true
                shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            val now = System.currentTimeMillis()
            app.frames(1, everyMs = maxOf(1L, now - last))
            last = now
        }
        shot(activity, "end")
        app.close()
        server.close()
    }

    private fun shot(activity: MainActivity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launcher-$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: $file")
    }
}

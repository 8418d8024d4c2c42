package de.garvenor.handy

// Test harness (no stand-in itself): MainActivity under Robolectric, seeing through the camera
// stand-in. Use it from a @RunWith(RobolectricTestRunner::class) test:
//   val app = AppHarness()              // camera permission, back camera, stored session "t"
//   app.launch()                        // MainActivity set up, camera open and locked (2.6 s idled)
//   app.scene = Scene(app.board)        // what the camera sees (board mm → upright px)
//   app.frames(3) { cond }              // frames into worker.onFrame on worker.handler, as
//                                       // CameraController's image callback does, UI idled 33 ms each
//   app.click("Übernehmen"); app.find("Wurf 1: T20", prefix = true); app.idle(1200)
//   app.steps                           // every step the worker handed to the activity
//   app.close()                         // in @After
// The camera's zoom (camera.zoom) scales the scene about the image centre.

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    /** A board 1 px/mm in the middle of the upright 720×1280 view, the 20 on top. */
    val board = CameraStandIn.homography(360.0, 640.0, 1.0)
    var scene = Scene(board)
    val steps = CopyOnWriteArrayList<JSONObject>()

    init {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        CameraStandIn.register(app)
        Settings(app).token = "t"
    }

    /** Stores [h] as the saved calibration of the upright view. */
    fun calibrated(h: DoubleArray = board) {
        Settings(app).calibration = Settings.Calibration(JSONArray(h.toList()), 720, 1280, System.currentTimeMillis())
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Records the steps on their way from the worker to the activity.
        val worker = field<EngineWorker>("worker")
        val listener = EngineWorker::class.java.getDeclaredField("listener").apply { isAccessible = true }
        val target = listener.get(worker) as EngineWorker.Listener
        listener.set(worker, object : EngineWorker.Listener by target {
            override fun onStep(step: JSONObject, frameToResultMs: Double) {
                steps += step; target.onStep(step, frameToResultMs)
            }
        })
        idle(2600)
        return activity
    }

    fun close() { controller?.pause()?.stop()?.destroy() }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    val worker: EngineWorker get() = field("worker")
    val camera: CameraController get() = field("camera")

    /** Waits until the worker thread has done everything posted so far. */
    fun sync() {
        val done = CountDownLatch(1)
        worker.handler.post { done.countDown() }
        check(done.await(30, TimeUnit.SECONDS)) { "worker hängt" }
    }

    /** Advances the UI clock by [ms], letting the worker finish what the UI posts meanwhile. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20L)
            sync()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        sync()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Up to [n] camera frames of [scene], [everyMs] apart; stops early once [until] holds. */
    fun frames(n: Int = 1, everyMs: Long = 33, until: () -> Boolean = { false }) {
        for (i in 0 until n) { if (until()) return; frame(everyMs) }
    }

    private fun frame(everyMs: Long) {
        val turn = worker.rotation
        val w = if (turn % 180 == 90) CameraStandIn.HEIGHT else CameraStandIn.WIDTH
        val h = if (turn % 180 == 90) CameraStandIn.WIDTH else CameraStandIn.HEIGHT
        val seen = scene.copy(h = CameraStandIn.zoomed(scene.h, camera.zoom.toDouble(), w, h))
        val image = CameraStandIn.image(CameraStandIn.draw(seen, w, h), turn, SystemClock.elapsedRealtimeNanos())
        worker.handler.post { try { worker.onFrame(image) } finally { image.close() } }
        idle(everyMs)
    }

    /** The shown text view whose text is [text] (or starts with it), or null. */
    fun find(text: String, prefix: Boolean = false, view: View = activity.window.decorView): TextView? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString().let { it == text || prefix && it.startsWith(text) }) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(text, prefix, view.getChildAt(i))?.let { return it }
        return null
    }

    fun click(text: String) {
        var view: View = find(text) ?: error("kein „$text“")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(100)
    }
}

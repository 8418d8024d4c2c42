package de.garvenor.handy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardViewTest {
    @Test fun homographyProjectsBoardMmToPixels() {
        val flat = JSONArray("[1, 0, 10, 0, 2, 20, 0.001, 0, 1]")
        val h = BoardView.homography(flat)
        assertArrayEquals(h, BoardView.homography(JSONArray("[[1, 0, 10], [0, 2, 20], [0.001, 0, 1]]")), 0.0)
        assertArrayEquals(doubleArrayOf(10.0, 20.0), BoardView.project(h, 0.0, 0.0), 1e-9)
        assertArrayEquals(doubleArrayOf(505.0, 10.0), BoardView.project(h, 1000.0, 0.0), 1e-9)
    }

    private fun view() = BoardView(RuntimeEnvironment.getApplication()).apply {
        imageWidth = 1280; imageHeight = 720
        measure(0, 0); layout(0, 0, 1000, 1000)
    }

    @Test fun tapGivesImagePixels() {
        val taps = mutableListOf<List<Double>>()
        val v = view().apply { onTap = { u, w -> taps.add(listOf(u, w)) } }
        fun gesture(x: Float, y: Float, toX: Float) {
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, toX, y, 0))
        }
        // Scale 1000/1280, the frame letterboxed 218.75 px from the top.
        gesture(100f, 300f, 100f)
        assertEquals(listOf(listOf(128.0, 104.0)), taps)
        // A drag is no tap.
        gesture(100f, 300f, 400f)
        assertEquals(1, taps.size)
    }

    @Test fun twentyIsDrawnRed() {
        val v = view()
        v.homography = doubleArrayOf(2.0, 0.0, 640.0, 0.0, 2.0, 360.0, 0.0, 0.0, 1.0)
        val out = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(out))
        // Board point (0, −120) mm is image (640, 120), view (500, 312.5); (0, 120) is the 3.
        fun red(x: Int, y: Int) = out.getPixel(x, y).let { Color.red(it) > 2 * Color.green(it) + 20 }
        assertTrue(red(500, 312))
        assertTrue(!red(500, 687))
    }
}

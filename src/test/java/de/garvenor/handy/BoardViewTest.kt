/*
 * Robolectric tests of BoardView: its homography parsing and projection helpers, the touch
 * handling that turns taps into image pixels and pinches into zoom factors, and the red marking of
 * the twenty. Every interaction test starts from view(), which fixes a 1280×720 image inside a
 * 1000×1000 view. That fixes the letterboxing and scale the expected numbers below rest on.
 */
package de.garvenor.handy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class BoardViewTest {
    @Test fun homographyProjectsBoardMmToPixels() {
        // A flat array of nine numbers is read row by row. The next assertion shows that nested
        // rows of three give exactly the same matrix.
        val h = BoardView.homography(JSONArray("[1, 0, 10, 0, 2, 20, 0.001, 0, 1]"))
        assertArrayEquals(h, BoardView.homography(JSONArray("[[1, 0, 10], [0, 2, 20], [0.001, 0, 1]]")), 0.0)
        // project divides by the third row. At (0, 0) mm that row is 1, so the result is just the
        // translation (10, 20).
        assertArrayEquals(doubleArrayOf(10.0, 20.0), BoardView.project(h, 0.0, 0.0), 1e-9)
        // At (1000, 0) mm the raw result is (1000 + 10, 0 + 20) and the divisor is 0.001·1000 + 1
        // = 2, so the point lands at (505, 10).
        assertArrayEquals(doubleArrayOf(505.0, 10.0), BoardView.project(h, 1000.0, 0.0), 1e-9)
    }

    /**
     * Measuring and laying out gives the view its 1000×1000 size. Without that step the
     * image-to-view scale used by the touch and drawing tests is undefined.
     */
    private fun view() = BoardView(RuntimeEnvironment.getApplication()).apply {
        imageWidth = 1280; imageHeight = 720
        measure(0, 0); layout(0, 0, 1000, 1000)
    }

    @Test fun tapGivesImagePixels() {
        val taps = mutableListOf<List<Double>>()
        val v = view().apply { onTap = { u, w -> taps.add(listOf(u, w)) } }
        fun gesture(x: Float, y: Float, toX: Float) {
            val t = SystemClock.uptimeMillis()
            for ((a, at) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX))
                // All three events share one timestamp. Only the x of the move and the up decides
                // whether the gesture is a tap or a drag.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, at, y, 0))
        }
        // Scale 1000/1280, the frame letterboxed 218.75 px from the top.
        gesture(100f, 300f, 100f)
        // The tap at (100, 300) becomes 100 / 0.78125 = 128 and (300 − 218.75) / 0.78125 = 104 in
        // image pixels.
        assertEquals(listOf(listOf(128.0, 104.0)), taps)
        // A drag is no tap.
        gesture(100f, 300f, 400f)
        // The 300 px horizontal drag must not add a tap, so the list still holds only the first
        // one.
        assertEquals(1, taps.size)
        // Two fingers spreading zoom in.
        val pinches = mutableListOf<Float>()
        v.onPinch = { pinches.add(it) }
        val t = SystemClock.uptimeMillis()
        // Pointer 0 sits at 500 − spread and pointer 1 at 500 + spread, both at y = 500. The
        // fingers are therefore 2·spread apart.
        fun two(action: Int, spread: Float) = MotionEvent.obtain(t, t, action, 2,
            Array(2) { MotionEvent.PointerProperties().apply { id = it } },
            Array(2) { MotionEvent.PointerCoords().apply { x = 500 + (2 * it - 1) * spread; y = 500f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350f, 500f, 0))
        // With spread 150 the second finger lands at 650 while the first stays at 350, matching
        // the single-finger down before it.
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f))
        // The finger distance grows 400 → 500 → 600, which is a step ratio of 1.25 and then 1.2.
        // Every reported factor must therefore exceed 1.1.
        for (spread in listOf(200f, 250f, 300f)) v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, spread))
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f))
        // The last finger lifts at 200, where pointer 0 ended with spread 300.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 500f, 0))
        assertTrue(pinches.isNotEmpty() && pinches.all { it > 1.1f })
    }

    @Test fun twentyIsDrawnRed() {
        val v = view()
        // The homography doubles board millimetres and puts the board centre at image (640, 360),
        // which is view (500, 500).
        v.homography = doubleArrayOf(2.0, 0.0, 640.0, 0.0, 2.0, 360.0, 0.0, 0.0, 1.0)
        val canvas = Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888))
        v.draw(canvas)
        // The legacy shadow records every path and paint drawn on the canvas.
        val drawn = shadowOf(canvas) as ShadowLegacyCanvas
        // The filled red path covers board (0, −120) mm = image (640, 120) = view (500, 312.5).
        val red = (0 until drawn.pathPaintHistoryCount).single {
            drawn.getDrawnPathPaint(it).let { p -> p.style == Paint.Style.FILL && Color.red(p.color) > 200 }
        }
        val bounds = RectF().also { drawn.getDrawnPath(red).computeBounds(it, true) }
        // The bottom below 500 keeps the red area above the bull's view position, on the side of
        // the twenty.
        assertTrue(bounds.contains(500f, 312.5f) && bounds.bottom < 500f)
    }
}

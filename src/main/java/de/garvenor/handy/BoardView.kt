package de.garvenor.handy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray

/**
 * Kamerabild mit dem vermessenen Board darüber (Ringe, Drähte, die 20 rot)
 * und den Treffern. Tippen gibt Bildkoordinaten weiter, zwei Finger zoomen.
 */
class BoardView(context: Context) : View(context) {
    /** A hit in image pixels; the last one is drawn stressed. */
    data class Mark(val x: Double, val y: Double, val label: String, val last: Boolean)

    companion object {
        /** Ring radii in mm: double, treble, bull, bullseye. */
        private val RINGS = doubleArrayOf(170.0, 162.0, 107.0, 99.0, 16.0, 6.35)

        /** Row-major 3×3 from a flat array of 9 or from 3 rows of 3. */
        fun homography(values: JSONArray): DoubleArray =
            if (values.length() == 3) {
                DoubleArray(9) { values.getJSONArray(it / 3).getDouble(it % 3) }
            } else {
                DoubleArray(9) { values.getDouble(it) }
            }

        /** Board mm → image px. */
        fun project(h: DoubleArray, x: Double, y: Double): DoubleArray {
            val w = h[6] * x + h[7] * y + h[8]
            return doubleArrayOf((h[0] * x + h[1] * y + h[2]) / w, (h[3] * x + h[4] * y + h[5]) / w)
        }
    }

    var homography: DoubleArray? = null
        set(value) { field = value; invalidate() }
    /** Frame size in px; homography and marks are in these pixels. */
    var imageWidth = 0
    var imageHeight = 0
    /** The preview, 3/4 of the frame in each axis. */
    var bitmap: Bitmap? = null
    /** Image→image movement of the board since it was armed; the board is drawn there too. */
    var drift: DoubleArray? = null
        set(value) { field = value; invalidate() }
    /** What the view shows or expects, for the web remote. */
    val hint: String
        get() = if (homography == null) "Auf das Feld der 20 tippen" else "Rot markiert ist die 20"

    /** Tap in image px; goes to the activity. */
    var onTap: ((Double, Double) -> Unit)? = { u, v -> (context as? MainActivity)?.onBoardTap(u, v) }
    /** Pinch by a scale factor (> 1 zooms in). */
    var onPinch: ((Float) -> Unit)? = null

    private var marks: List<Mark> = emptyList()
    private val density = resources.displayMetrics.density
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val ringPaint = stroke(Ui.CYAN, 1.5f)
    private val driftPaint = stroke(Ui.AMBER, 1f)
    private val twentyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.RED; alpha = 90 }
    private val twentyLine = stroke(Ui.RED, 2.5f)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markLine = stroke(Color.BLACK, 1.5f)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 13 * density
        setShadowLayer(3 * density, 0f, 0f, Color.BLACK)
    }

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var tapping = false
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Small steps are left unhandled, so the detector keeps adding them up.
            if (abs(detector.scaleFactor - 1f) < 0.02f) return false
            onPinch?.invoke(detector.scaleFactor)
            return true
        }
    })

    fun setMarks(list: List<Mark>) {
        marks = list
        invalidate()
    }

    private fun stroke(c: Int, widthDp: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c
        style = Paint.Style.STROKE
        strokeWidth = widthDp * density
    }

    /** Image px → view px: the frame fitted into the view, centred. Null before the first frame. */
    private fun fit(): FloatArray? {
        if (imageWidth <= 0 || imageHeight <= 0 || width == 0 || height == 0) return null
        val s = min(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        return floatArrayOf(s, (width - imageWidth * s) / 2, (height - imageHeight * s) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val (s, ox, oy) = fit() ?: return
        bitmap?.let { canvas.drawBitmap(it, null, RectF(ox, oy, ox + imageWidth * s, oy + imageHeight * s), imagePaint) }
        val h = homography
        if (h != null) {
            val toView = { p: DoubleArray -> floatArrayOf(ox + p[0].toFloat() * s, oy + p[1].toFloat() * s) }
            val board = { x: Double, y: Double -> toView(project(h, x, y)) }
            val twenty = sector(board)
            canvas.drawPath(twenty, twentyFill)
            canvas.drawPath(twenty, twentyLine)
            canvas.drawPath(wires(board), ringPaint)
            drift?.let { d ->
                canvas.drawPath(wires { x, y -> project(h, x, y).let { p -> toView(project(d, p[0], p[1])) } }, driftPaint)
            }
        }
        for (m in marks) {
            val x = ox + m.x.toFloat() * s
            val y = oy + m.y.toFloat() * s
            val r = (if (m.last) 8 else 5) * density
            markPaint.color = if (m.last) Ui.AMBER else Color.WHITE
            canvas.drawCircle(x, y, r, markPaint)
            canvas.drawCircle(x, y, r, markLine)
            canvas.drawText(m.label, x + r + 3 * density, y - r, textPaint)
        }
    }

    /** Rings and the 20 wires between bull and double; [toView] maps board mm to view px. */
    private fun wires(toView: (Double, Double) -> FloatArray): Path {
        val path = Path()
        for (r in RINGS) {
            for (i in 0..96) {
                val a = i * Math.PI / 48
                val p = toView(r * cos(a), r * sin(a))
                if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1])
            }
        }
        for (i in 0 until 20) {
            val a = Math.toRadians(i * 18.0 - 99.0)
            val p = toView(16 * cos(a), 16 * sin(a))
            val q = toView(170 * cos(a), 170 * sin(a))
            path.moveTo(p[0], p[1])
            path.lineTo(q[0], q[1])
        }
        return path
    }

    /** The 20's sector between bull and double (−99° … −81°, y down). */
    private fun sector(toView: (Double, Double) -> FloatArray): Path {
        val path = Path()
        for (i in 0..18) {
            val a = Math.toRadians(-99.0 + i)
            val p = toView(170 * cos(a), 170 * sin(a))
            if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1])
        }
        for (i in 18 downTo 0) {
            val a = Math.toRadians(-99.0 + i)
            val p = toView(16 * cos(a), 16 * sin(a))
            path.lineTo(p[0], p[1])
        }
        path.close()
        return path
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; tapping = true }
            MotionEvent.ACTION_POINTER_DOWN -> tapping = false
            MotionEvent.ACTION_MOVE ->
                if (hypot(event.x - downX, event.y - downY) > slop) tapping = false
            MotionEvent.ACTION_UP -> if (tapping && !scaler.isInProgress) {
                val (s, ox, oy) = fit() ?: return true
                onTap?.invoke(((event.x - ox) / s).toDouble(), ((event.y - oy) / s).toDouble())
            }
        }
        return true
    }
}

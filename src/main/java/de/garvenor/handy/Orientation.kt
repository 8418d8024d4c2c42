package de.garvenor.handy

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray

/**
 * Lage der 20 aus dem Lagesensor: wo im Bild "oben" ist, und um wie viele
 * Felder eine Kalibrierung danebenliegt.
 */
object Orientation {
    /** Board numbers clockwise from the top. */
    private val SECTORS = intArrayOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)
    private const val SECTOR_DEG = 18.0
    /** Safety margin inside a half sector before a correction counts as confident. */
    private const val MARGIN_DEG = 3.0

    /**
     * @param bestOffset whole sectors to pass to [rotate] so the 20 hangs at the top.
     * @param savedTwentyIs the board number the calibration had counted as the 20.
     * @param errorDeg remaining angle after the best offset (absolute).
     */
    data class Check(val bestOffset: Int, val confident: Boolean, val savedTwentyIs: Int, val errorDeg: Double, val halfWidthDeg: Double)

    /**
     * Direction of "up" in image coordinates (x right, y down), in degrees: −90 is straight up.
     * [gx], [gy] are the gravity reading on the device axes (x right, y up along the natural
     * screen; it points up, e.g. gy ≈ 9.8 upright). The frame is turned upright for the display,
     * so the reading is first turned into display axes by [displayRotation] (0..3).
     */
    fun imageUpDeg(gx: Float, gy: Float, displayRotation: Int): Double {
        val (sx, sy) = when (displayRotation) {
            1 -> -gy to gx
            2 -> -gx to -gy
            3 -> gy to -gx
            else -> gx to gy
        }
        // Display y points up, image y down.
        return Math.toDegrees(atan2(-sy.toDouble(), sx.toDouble()))
    }

    /** Compares where the calibration puts the 20 (board point (0, −r)) with the measured up angle. */
    fun check(h: DoubleArray, upDeg: Double): Check {
        val c = BoardView.project(h, 0.0, 0.0)
        val p = BoardView.project(h, 0.0, -170.0)
        val savedDeg = Math.toDegrees(atan2(p[1] - c[1], p[0] - c[0]))
        // Angle from the saved 20 to the real top, clockwise positive, wrapped to −180..180.
        val d = wrap(upDeg - savedDeg)
        val offset = (d / SECTOR_DEG).roundToInt()
        val error = abs(d - offset * SECTOR_DEG)
        val half = SECTOR_DEG / 2
        return Check(
            bestOffset = if (offset == -10) 10 else offset,
            confident = error <= half - MARGIN_DEG,
            // The saved 20 lies |offset| sectors the other way from the real 20.
            savedTwentyIs = SECTORS[Math.floorMod(-offset, 20)],
            errorDeg = error,
            halfWidthDeg = half,
        )
    }

    /** [h] with the board turned clockwise by [offset] sectors first: the new (0, −r) is the old sector [offset]. */
    fun rotate(h: DoubleArray, offset: Int): DoubleArray {
        val a = Math.toRadians(offset * SECTOR_DEG)
        val r = doubleArrayOf(cos(a), -sin(a), 0.0, sin(a), cos(a), 0.0, 0.0, 0.0, 1.0)
        return DoubleArray(9) { i ->
            val row = i / 3
            val col = i % 3
            (0 until 3).sumOf { k -> h[row * 3 + k] * r[k * 3 + col] }
        }
    }

    /** Flat, row-major, 9 numbers. */
    fun toJson(h: DoubleArray): JSONArray = JSONArray().apply { h.forEach { put(it) } }

    private fun wrap(deg: Double): Double {
        val d = (deg + 180.0) % 360.0
        return (if (d < 0) d + 360.0 else d) - 180.0
    }
}

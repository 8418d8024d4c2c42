package de.garvenor.handy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrientationTest {
    private val upright = doubleArrayOf(2.0, 0.0, 640.0, 0.0, 2.0, 360.0, 0.0, 0.0, 1.0)

    @Test fun imageUpForEachDisplayRotation() {
        // Held so that the display is upright, each rotation sees up at −90°.
        assertEquals(-90.0, Orientation.imageUpDeg(0f, 9.8f, 0), 1e-6)
        assertEquals(-90.0, Orientation.imageUpDeg(9.8f, 0f, 1), 1e-6)
        assertEquals(-90.0, Orientation.imageUpDeg(0f, -9.8f, 2), 1e-6)
        assertEquals(-90.0, Orientation.imageUpDeg(-9.8f, 0f, 3), 1e-6)
        // Phone turned 10° clockwise: up appears turned 10° counter-clockwise in the image.
        val a = Math.toRadians(10.0)
        assertEquals(-100.0, Orientation.imageUpDeg((-9.8 * Math.sin(a)).toFloat(), (9.8 * Math.cos(a)).toFloat(), 0), 1e-4)
    }

    @Test fun calibrationOffByWholeSectorsIsFound() {
        // k → the number the turned calibration had counted as the 20.
        for ((k, saved) in listOf(1 to 5, 3 to 9, -2 to 18, -1 to 1)) {
            val turned = Orientation.rotate(upright, -k)
            val check = Orientation.check(turned, -90.0)
            assertEquals(k, check.bestOffset)
            assertEquals(saved, check.savedTwentyIs)
            assertTrue(check.confident)
            val fixed = Orientation.rotate(turned, check.bestOffset)
            assertArrayEquals(upright, fixed, 1e-9)
            assertEquals(0, Orientation.check(fixed, -90.0).bestOffset)
        }
        // Phone 2° off: right sector, small residual; on a wire: not confident.
        val tilted = Orientation.check(upright, -88.0)
        assertEquals(0, tilted.bestOffset)
        assertEquals(2.0, tilted.errorDeg, 1e-9)
        assertTrue(tilted.confident)
        assertFalse(Orientation.check(upright, -81.5).confident)
        assertEquals(Orientation.toJson(upright).toString(), "[2,0,640,0,2,360,0,0,1]")
    }
}

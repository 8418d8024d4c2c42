package de.garvenor.handy

import org.json.JSONArray

object Orientation {
    data class Check(val bestOffset: Int, val confident: Boolean, val savedTwentyIs: Int, val errorDeg: Double, val halfWidthDeg: Double)
    fun imageUpDeg(gx: Float, gy: Float, displayRotation: Int): Double = TODO()
    fun check(h: DoubleArray, upDeg: Double): Check = TODO()
    fun rotate(h: DoubleArray, offset: Int): DoubleArray = TODO()
    fun toJson(h: DoubleArray): JSONArray = TODO()
}

package de.garvenor.handy

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import org.json.JSONArray

class BoardView(context: Context) : View(context) {
    data class Mark(val x: Double, val y: Double, val label: String, val last: Boolean)
    companion object {
        fun homography(values: JSONArray): DoubleArray = TODO()
        fun project(h: DoubleArray, x: Double, y: Double): DoubleArray = TODO()
    }
    var homography: DoubleArray? = null
    var imageWidth = 0
    var imageHeight = 0
    var bitmap: Bitmap? = null
    var drift: DoubleArray? = null
    var hint = ""
    fun setMarks(list: List<Mark>) {}
}

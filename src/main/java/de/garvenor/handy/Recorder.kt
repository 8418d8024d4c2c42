package de.garvenor.handy

import android.content.Context
import android.view.Surface
import java.io.File
import org.json.JSONObject

class Recorder(context: Context) {
    var active = false
        private set
    var folder: File? = null
        private set
    fun prepare(width: Int, height: Int, info: JSONObject): Surface = TODO()
    fun start(): Unit = TODO()
    fun stop(): Unit = TODO()
    fun log(step: JSONObject, ms: Double): Unit = TODO()
    fun note(kind: String, data: JSONObject): Unit = TODO()
}

/*
 * Reads and writes the app's state in one private SharedPreferences file: login, device ids, the
 * saved calibration, zoom levels, detection thresholds, the second-phone link and diagnostics
 * choices. Most setters use apply, which returns before the write reaches the disk; secondCamera
 * uses commit. hardwareId and remotePin are created on their first read and stored, so every later
 * read returns the same value.
 */
package de.garvenor.handy

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Gespeicherte Einstellungen, Sitzung und Kalibrierung (SharedPreferences). */
class Settings(context: Context) {

    data class Calibration(
        val boardToImage: JSONArray,
        val width: Int,
        val height: Int,
        val createdMs: Long,
    )

    /**
     * These values are stored as floats, so a double reads back rounded: 0.1 comes back as
     * 0.10000000149011612.
     */
    data class Detection(val missRadiusMm: Double, val shaftMinMm: Double, val missRequiresStrong: Boolean)

    private val prefs = context.getSharedPreferences("vision180", Context.MODE_PRIVATE)

    private fun string(key: String): String? = prefs.getString(key, null)
    /**
     * Passing null to putString removes the key, so setting token, calibration or setupCheck to
     * null makes its getter return null again.
     */
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    var token: String?
        get() = string("token")
        set(value) = put("token", value)

    /**
     * A missing name reads as an empty string, never as null.
     */
    var username: String
        get() = string("username").orEmpty()
        set(value) = put("username", value)

    /** Made once, then stable. */
    val hardwareId: String
        get() = string("hardware_id") ?: "phone-${UUID.randomUUID()}".also { put("hardware_id", it) }

    /** Made once with [WebRemote.newPin], then stable. */
    val remotePin: String
        get() = string("remote_pin") ?: WebRemote.newPin().also { put("remote_pin", it) }

    var calibration: Calibration?
        get() = string("calibration")?.let {
            // This throws if the stored JSON lacks any of the four keys; only a missing
            // calibration entry gives null.
            val o = JSONObject(it)
            Calibration(o.getJSONArray("board_to_image"), o.getInt("width"), o.getInt("height"), o.getLong("created_ms"))
        }
        set(value) = put("calibration", value?.let {
            JSONObject().put("board_to_image", it.boardToImage).put("width", it.width)
                .put("height", it.height).put("created_ms", it.createdMs).toString()
        })

    /**
     * This value and zoom are kept apart, and each reads as 1 until it is written.
     */
    var calibrationZoom: Float
        get() = prefs.getFloat("calibration_zoom", 1f)
        set(value) = prefs.edit().putFloat("calibration_zoom", value).apply()

    var zoom: Float
        get() = prefs.getFloat("zoom", 1f)
        set(value) = prefs.edit().putFloat("zoom", value).apply()

    var setupCheck: JSONObject?
        get() = string("setup_check")?.let(::JSONObject)
        set(value) = put("setup_check", value?.toString())

    /** Defaults: surround off (240 mm), 20 mm shaft, a miss needs a strong detection. */
    var detection: Detection
        get() = Detection(
            prefs.getFloat("miss_radius_mm", 240f).toDouble(),
            prefs.getFloat("shaft_min_mm", 20f).toDouble(),
            prefs.getBoolean("miss_requires_strong", true),
        )
        set(value) = prefs.edit()
            .putFloat("miss_radius_mm", value.missRadiusMm.toFloat())
            .putFloat("shaft_min_mm", value.shaftMinMm.toFloat())
            .putBoolean("miss_requires_strong", value.missRequiresStrong)
            .apply()

    var secondCamera: Boolean
        get() = prefs.getBoolean("second_camera", false)
        // Written at once: a restart in the new role follows right after.
        set(value) { prefs.edit().putBoolean("second_camera", value).commit() }

    var secondAddress: String
        get() = string("second_address").orEmpty()
        set(value) = put("second_address", value)

    var secondPin: String
        get() = string("second_pin").orEmpty()
        set(value) = put("second_pin", value)

    /** null = not asked yet. */
    var diagnosticsConsent: Boolean?
        get() = if (prefs.contains("diagnostics_consent")) prefs.getBoolean("diagnostics_consent", false) else null
        set(value) = prefs.edit().apply {
            // Null removes the key, which brings the getter back to "not asked yet".
            if (value == null) remove("diagnostics_consent") else putBoolean("diagnostics_consent", value)
        }.apply()

    var diagnosticsUpload: Boolean
        get() = prefs.getBoolean("diagnostics_upload", false)
        set(value) = prefs.edit().putBoolean("diagnostics_upload", value).apply()

    /**
     * Reads as true until it is set.
     */
    var darkWhilePlaying: Boolean
        get() = prefs.getBoolean("dark_while_playing", true)
        set(value) = prefs.edit().putBoolean("dark_while_playing", value).apply()
}

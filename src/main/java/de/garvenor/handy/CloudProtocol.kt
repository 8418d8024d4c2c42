package de.garvenor.handy

import org.json.JSONObject

/// Messages of the board socket: throw and takeout envelopes and their acks.
object CloudProtocol {
    data class Context(val owner: String, val board: String, val game: Any, val turn: Any)

    /// One v180 message; its id is dartId#revision, so a resend keeps the id.
    fun envelope(ctx: Context, dartId: String, revision: Int, kind: String, data: JSONObject, nowMs: Long): JSONObject =
        JSONObject()
            .put("type", "v180")
            .put("kind", kind)
            .put("id", "$dartId#$revision")
            .put("dartId", dartId)
            .put("revision", revision)
            .put("owner", ctx.owner)
            .put("board", ctx.board)
            .put("gameSessionId", ctx.game)
            .put("turnId", ctx.turn)
            .put("sentAtMs", nowMs)
            .put("data", data)

    /// Throw data of an engine entry, or null when the entry has no field.
    fun throwData(entry: JSONObject, identity: String, dartNumber: Int): JSONObject? {
        val field = entry.optJSONObject("field") ?: return null
        val segment = field.optString("label").ifEmpty { field.optString("selected_field") }
        val points = points(segment) ?: return null
        val data = JSONObject()
            .put("segment", segment)
            .put("points", points)
            .put("dartNumber", dartNumber)
            .put("identity", identity)
        entry.optJSONArray("board_xy_nominal_mm")?.let { xy ->
            data.put("x_mm", xy.optDouble(0)).put("y_mm", xy.optDouble(1))
        }
        return data
    }

    /// Points of a label: S/D/T with 1..20, SB 25, DB 50, MISS 0; null for anything else.
    private fun points(segment: String): Int? = when (segment) {
        "SB" -> 25
        "DB" -> 50
        "MISS" -> 0
        else -> {
            val factor = when (segment.firstOrNull()) {
                'S' -> 1
                'D' -> 2
                'T' -> 3
                else -> null
            }
            val number = segment.drop(1).toIntOrNull()?.takeIf { it in 1..20 }
            if (factor != null && number != null) factor * number else null
        }
    }

    fun takeoutData(episode: String, finished: Boolean): JSONObject =
        JSONObject()
            .put("event", if (finished) "takeout_finished" else "takeout_started")
            .put("episode", episode)

    /// The ack's status when it answers this payload, else null.
    fun ackStatus(payload: JSONObject, ack: JSONObject): String? =
        if (ack.optString("type") == "v180_ack" && ack.optString("id") == payload.optString("id")) {
            ack.optString("status").ifEmpty { null }
        } else {
            null
        }
}

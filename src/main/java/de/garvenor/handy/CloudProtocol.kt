package de.garvenor.handy

import org.json.JSONObject

object CloudProtocol {
    data class Context(val owner: String, val board: String, val game: Any, val turn: Any)
    fun envelope(ctx: Context, dartId: String, revision: Int, kind: String, data: JSONObject, nowMs: Long): JSONObject = TODO()
    fun throwData(entry: JSONObject, identity: String, dartNumber: Int): JSONObject? = TODO()
    fun takeoutData(episode: String, finished: Boolean): JSONObject = TODO()
    fun ackStatus(payload: JSONObject, ack: JSONObject): String? = TODO()
}

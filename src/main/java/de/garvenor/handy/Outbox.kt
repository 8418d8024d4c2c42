package de.garvenor.handy

import android.content.Context
import org.json.JSONObject

class Outbox(context: Context) {
    data class Item(val id: Long, val kind: String, val payload: JSONObject)
    fun enqueue(owner: String, board: String, payload: JSONObject): Unit = TODO()
    fun next(owner: String, board: String): Item? = TODO()
    fun markSent(item: Item): Unit = TODO()
    fun acknowledge(item: Item, status: String): Unit = TODO()
    fun pending(owner: String, board: String): Int = TODO()
    fun claimCommand(owner: String, id: String, action: String): JSONObject? = TODO()
    fun finishCommand(owner: String, id: String, response: JSONObject): Unit = TODO()
}

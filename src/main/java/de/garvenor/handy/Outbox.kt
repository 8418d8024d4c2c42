/*
 * Keeps outgoing v180 messages in SQLite until the server answers them, and keeps the results of
 * remote commands keyed by owner and request id. A sender enqueues a message, reads it back with
 * next, calls markSent on each send and acknowledge once an ack arrives. Only acknowledge takes an
 * item out of next and pending, so an unanswered item is offered again on every call to next.
 * Commands go through claimCommand and then finishCommand, so a repeated request id gets the
 * stored response back instead of null.
 */
package de.garvenor.handy

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/// Durable queue of v180 messages per owner and board, and the results of remote commands.
/// Everything lives in SQLite, so it survives a restart.
class Outbox(context: Context) {
    /**
     * One open envelope row: id is its row id, which markSent and acknowledge use to update it,
     * and payload is the message as enqueued.
     */
    data class Item(val id: Long, val kind: String, val payload: JSONObject)

    private val helper = object : SQLiteOpenHelper(context, "outbox.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE envelopes (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, " +
                    "board TEXT NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL, created_ms INTEGER NOT NULL, " +
                    "sends INTEGER NOT NULL DEFAULT 0, last_sent_ms INTEGER, status TEXT, acked_ms INTEGER)",
            )
            // Matches the owner, board and status filter of next and pending, with id as the last
            // column for their ordering.
            db.execSQL("CREATE INDEX envelopes_open ON envelopes (owner, board, status, id)")
            // The composite key allows one row per owner and request id; claimCommand relies on
            // this to ignore a second claim.
            db.execSQL(
                "CREATE TABLE commands (owner TEXT NOT NULL, request_id TEXT NOT NULL, action TEXT, " +
                    "claimed_ms INTEGER NOT NULL, response TEXT, finished_ms INTEGER, " +
                    "PRIMARY KEY (owner, request_id))",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * SQLiteOpenHelper opens the database on the first access and returns the same open instance
     * after that, so reading this property each time does not reopen the file.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    fun enqueue(owner: String, board: String, payload: JSONObject) {
        val values = ContentValues().apply {
            put("owner", owner)
            put("board", board)
            put("kind", payload.optString("kind"))
            put("payload", payload.toString())
            put("created_ms", System.currentTimeMillis())
        }
        // The new row starts with a null status and sends at 0, so it is open at once for next and
        // pending; AUTOINCREMENT ids keep insertion order for next.
        db.insertOrThrow("envelopes", null, values)
    }

    /// The oldest unacknowledged message of this owner and board.
    fun next(owner: String, board: String): Item? =
        db.rawQuery(
            "SELECT id, kind, payload FROM envelopes WHERE owner = ? AND board = ? AND status IS NULL " +
                "ORDER BY id LIMIT 1",
            arrayOf(owner, board),
        ).use { cursor ->
            if (cursor.moveToFirst()) Item(cursor.getLong(0), cursor.getString(1), JSONObject(cursor.getString(2))) else null
        }

    /**
     * Counts a send but leaves status null, so the item stays the one next returns until
     * acknowledge closes it.
     */
    fun markSent(item: Item) {
        db.execSQL(
            "UPDATE envelopes SET sends = sends + 1, last_sent_ms = ? WHERE id = ?",
            arrayOf<Any>(System.currentTimeMillis(), item.id),
        )
    }

    /// Ends the item with the server's status (accepted, duplicate or rejected).
    fun acknowledge(item: Item, status: String) {
        db.execSQL(
            "UPDATE envelopes SET status = ?, acked_ms = ? WHERE id = ?",
            arrayOf<Any>(status, System.currentTimeMillis(), item.id),
        )
    }

    /**
     * Counts the rows that next would return one by one; for example, three enqueued and one
     * acknowledged gives 2.
     */
    fun pending(owner: String, board: String): Int =
        db.rawQuery(
            "SELECT COUNT(*) FROM envelopes WHERE owner = ? AND board = ? AND status IS NULL",
            arrayOf(owner, board),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /// The stored result of a finished command with this request id; otherwise the claim is
    /// recorded and null returned.
    fun claimCommand(owner: String, id: String, action: String): JSONObject? {
        // A command that was claimed but not finished has a row with a null response, and this
        // counts as nothing stored.
        val stored = db.rawQuery(
            "SELECT response FROM commands WHERE owner = ? AND request_id = ?",
            arrayOf(owner, id),
        ).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
        if (stored != null) return JSONObject(stored)
        val values = ContentValues().apply {
            put("owner", owner)
            put("request_id", id)
            put("action", action)
            put("claimed_ms", System.currentTimeMillis())
        }
        // When the same request id is claimed again before it finishes, CONFLICT_IGNORE keeps the
        // first claim and its claimed_ms, and the caller gets null both times.
        db.insertWithOnConflict("commands", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        return null
    }

    fun finishCommand(owner: String, id: String, response: JSONObject) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("response", response.toString())
            put("finished_ms", now)
        }
        // The update covers the usual case of an already claimed row; if no claim exists, a
        // complete row is inserted, with action taken from the response and now used as the claim
        // time.
        if (db.update("commands", values, "owner = ? AND request_id = ?", arrayOf(owner, id)) == 0) {
            values.put("owner", owner)
            values.put("request_id", id)
            values.put("action", response.optString("action"))
            values.put("claimed_ms", now)
            db.insertOrThrow("commands", null, values)
        }
    }
}

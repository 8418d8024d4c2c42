/*
 * Unit tests of CloudProtocol's JSON helpers. throwData turns a recognition entry into throw data
 * with segment, points, dart number, identity and board position. envelope wraps data under an id,
 * and ackStatus answers only for an ack that matches that id and has type v180_ack. entry() builds
 * the smallest entry throwData accepts: a field label and a nominal board position.
 */
package de.garvenor.handy

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudProtocolTest {
    private fun entry(label: String) = JSONObject()
        .put("field", JSONObject().put("label", label))
        .put("board_xy_nominal_mm", JSONArray().put(1.5).put(-99.0))

    @Test fun throwDataPoints() {
        // Points follow the multiplier: double twenty 40, treble twenty 60, outer bull 25, bull
        // 50, miss 0.
        val points = mapOf("S7" to 7, "D20" to 40, "T20" to 60, "SB" to 25, "DB" to 50, "MISS" to 0)
        for ((label, expected) in points) {
            val data = CloudProtocol.throwData(entry(label), "r:1:2", 3)!!
            assertEquals(label, data.getString("segment"))
            assertEquals(label, expected, data.getInt("points"))
        }
        val data = CloudProtocol.throwData(entry("T19"), "r:1:2", 3)!!
        assertEquals(3, data.getInt("dartNumber"))
        assertEquals("r:1:2", data.getString("identity"))
        // y_mm is the second value of board_xy_nominal_mm.
        assertEquals(-99.0, data.getDouble("y_mm"), 0.0)
        // selected_field stands in for a missing label.
        val selected = JSONObject().put("field", JSONObject().put("selected_field", "D5"))
        // D5 from selected_field scores 2·5 = 10.
        assertEquals(10, CloudProtocol.throwData(selected, "i", 1)!!.getInt("points"))
        // Without a field, or with a field lacking both label and selected_field, no data is
        // produced.
        assertNull(CloudProtocol.throwData(JSONObject(), "i", 1))
        assertNull(CloudProtocol.throwData(JSONObject().put("field", JSONObject()), "i", 1))
    }

    @Test fun ackStatusMatchesOnlyItsPayload() {
        val ctx = CloudProtocol.Context("u1", "b1", "g1", 4)
        val payload = CloudProtocol.envelope(
            ctx, "r:1:2", 1, "v180.takeout", CloudProtocol.takeoutData("ep", true), 1000L)
        // The id joins identity and sequence: "r:1:2" and 1 give "r:1:2#1".
        assertEquals("r:1:2#1", payload.getString("id"))
        assertEquals("takeout_finished", payload.getJSONObject("data").getString("event"))
        val ack = JSONObject().put("type", "v180_ack").put("id", "r:1:2#1").put("status", "duplicate")
        assertEquals("duplicate", CloudProtocol.ackStatus(payload, ack))
        // The ack is copied before changing one key, so each case differs from the matching ack
        // only there.
        assertNull(CloudProtocol.ackStatus(payload, JSONObject(ack.toString()).put("id", "r:1:2#2")))
        assertNull(CloudProtocol.ackStatus(payload, JSONObject(ack.toString()).put("type", "state")))
    }
}

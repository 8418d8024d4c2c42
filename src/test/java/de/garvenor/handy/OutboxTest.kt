/*
 * Checks that Outbox keeps a queue per owner and board in arrival order, and that an entry leaves
 * it only when acknowledged. It also checks that a new Outbox on the same application sees the
 * same queue and command results. Commands are claimed by owner and id: a new or unfinished claim
 * yields null, and a finished one yields its stored result.
 */
package de.garvenor.handy

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun payload(id: String) = JSONObject().put("kind", "v180.throw").put("id", id)

    @Test fun orderAcknowledgeAndRestart() {
        val outbox = Outbox(app)
        outbox.enqueue("u1", "b1", payload("a#1"))
        outbox.enqueue("u2", "b1", payload("other#1"))
        outbox.enqueue("u1", "b1", payload("b#1"))
        outbox.enqueue("u1", "b1", payload("c#1"))
        // Only u1's three entries on b1 count; u2's entry is kept apart.
        assertEquals(3, outbox.pending("u1", "b1"))
        val first = outbox.next("u1", "b1")!!
        assertEquals("v180.throw", first.kind)
        assertEquals("a#1", first.payload.getString("id"))
        outbox.markSent(first)
        // Sent but not acknowledged: still the next one.
        assertEquals("a#1", outbox.next("u1", "b1")!!.payload.getString("id"))
        // Acknowledging removes the entry; the same holds for the duplicate and rejected outcomes
        // below.
        outbox.acknowledge(first, "accepted")
        assertEquals("b#1", outbox.next("u1", "b1")!!.payload.getString("id"))
        assertEquals(2, outbox.pending("u1", "b1"))

        // A restart keeps order and acknowledgements.
        val again = Outbox(app)
        assertEquals(2, again.pending("u1", "b1"))
        assertEquals(1, again.pending("u2", "b1"))
        assertEquals(0, again.pending("u1", "b2"))
        val second = again.next("u1", "b1")!!
        assertEquals("b#1", second.payload.getString("id"))
        again.acknowledge(second, "duplicate")
        again.acknowledge(again.next("u1", "b1")!!, "rejected")
        assertNull(again.next("u1", "b1"))
        // A third instance also finds the queue empty.
        assertEquals(0, Outbox(app).pending("u1", "b1"))
    }

    @Test fun finishedCommandIsAnsweredAgain() {
        val outbox = Outbox(app)
        // An owner and id never claimed before returns null.
        assertNull(outbox.claimCommand("u1", "req-1", "start"))
        // Claimed but unfinished: no stored result yet.
        assertNull(outbox.claimCommand("u1", "req-1", "start"))
        outbox.finishCommand("u1", "req-1", JSONObject().put("status", "completed").put("message", "ok"))
        val again = Outbox(app)
        // After finishCommand, even a new instance answers the claim with the stored JSON.
        val stored = again.claimCommand("u1", "req-1", "start")!!
        assertEquals("completed", stored.getString("status"))
        assertEquals("ok", stored.getString("message"))
        // The same id of another owner is a new command.
        assertNull(again.claimCommand("u2", "req-1", "start"))
    }
}

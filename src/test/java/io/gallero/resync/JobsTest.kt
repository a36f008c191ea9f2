/*
 * Runs whole nodes from the example package against one shared in-memory remote to check the sync
 * cycle from end to end: recording, pulling, pushing, merging concurrent edits and writing
 * baselines, followed by the vector clock arithmetic of StateTime. Each Node has its own storage,
 * clock and MapExecutor, but every clock and storage draws its ticks from the single SystemTime.
 * Because of that, the expected timestamps depend on the exact order of the writes, syncs and time
 * readings in each test. The tests check results by reading back each node's storage, clock and
 * executor data.
 */
package io.gallero.resync

import io.gallero.resync.example.InMemoryEventStorage
import io.gallero.resync.example.Node
import io.gallero.resync.example.SystemTime
import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event
import io.gallero.resync.model.Operation
import io.gallero.resync.model.OperationType.INSERT
import io.gallero.resync.model.OperationType.PUT
import io.gallero.resync.model.StateTime
import io.gallero.resync.model.VectorClockOrdering
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JobsTest {
    /**
     * JUnit 5 makes a new test instance for each test method, so every test starts with time at
     * zero and an empty remote.
     */
    private val time = SystemTime()
    private val remote = InMemoryEventStorage(time)

    @Test
    fun `recording saves one event per operation, each ticking this node's clock once`() {
        val a = Node("a", remote, time, 100)
        a.resync.transactor.recordOperations(listOf(Operation(PUT, "k", mapOf("v" to 1)), Operation(PUT, "j", mapOf())))
        a.resync.transactor.recordOperations(listOf())

        val events = a.storage.getEventsSince(0)
        // The expected timestamps 1 and 2 mean both events take their times before the storage's
        // own save tick. Matching the whole list also means the empty recording adds no event.
        assertEquals(listOf(StateTime(1, mapOf("a" to 1L)), StateTime(2, mapOf("a" to 2L))), events.map { it.time })
        assertEquals(listOf("k", "j"), events.map { it.operation.key })
        assertEquals(events.last().time, a.clock.currentStateTime())
    }

    @Test
    fun `sync pulls remote events, executes them and takes their time`() {
        val a = Node("a", remote, time, 100)
        val b = Node("b", remote, time, 100)
        a.write(Operation(INSERT, "k", mapOf("v" to 1)))
        a.resync.sync()
        b.resync.sync()

        // Node b never wrote anything, so the only way it can hold k is by pulling a's pushed
        // event and executing it.
        assertEquals(mapOf("k" to mapOf("v" to 1)), b.executor.data)
        assertEquals(a.clock.currentStateTime(), b.clock.currentStateTime())
    }

    @Test
    fun `sync pushes local events and stores the time at which it started`() {
        val a = Node("a", remote, time, 100)
        a.write(Operation(INSERT, "k", mapOf("v" to 1)))
        val beforeSync = time.next()
        a.resync.sync()

        assertEquals(a.storage.getEventsSince(0), remote.getEventsSince(0))
        // The test reads one tick itself, so the first tick that sync reads must be the one stored
        // as the time of the last sync.
        assertEquals(beforeSync + 1, a.clock.timeOfLastSync())
    }

    @Test
    fun `concurrent edits go through the merge function, newer first, and the result is recorded and pushed`() {
        // Builds the value as "newer+older", so the stored result shows which event the merger
        // passed in first.
        val concat = object : MergeFunction {
            override fun merge(newerEvent: Event, olderEvent: Event) = Operation(
                PUT, newerEvent.operation.key, mapOf("v" to "${newerEvent.operation.values["v"]}+${olderEvent.operation.values["v"]}")
            )
        }
        val a = Node("a", remote, time, 100, concat)
        val b = Node("b", remote, time, 100, concat)
        // Ticks: a records at 1 and saves at 2, then b records at 3 and saves at 4. This makes b's
        // write the newer one.
        a.write(Operation(PUT, "k", mapOf("v" to "a")))
        b.write(Operation(PUT, "k", mapOf("v" to "b")))
        a.resync.sync()
        b.resync.sync()

        val merged = Operation(PUT, "k", mapOf("v" to "b+a"))
        assertEquals(mapOf("k" to mapOf("v" to "b+a")), b.executor.data)
        val recorded = b.storage.getEventsSince(0).last()
        // b pulls a's event {a:1}, which is concurrent with its own {b:1}. The merge gives "b+a",
        // and b records it at {a:1, b:2}, which is the merged clock with b's entry stepped once
        // more.
        assertEquals(Event(StateTime(recorded.time.timestamp, mapOf("a" to 1L, "b" to 2L)), merged), recorded)
        assertEquals(recorded, remote.getEventsSince(0).last())

        // A later event ordered after the merged pair keeps the merge recorded and pushed.
        val other = InMemoryEventStorage(time)
        val c = Node("c", other, time, 100, concat)
        val d = Node("d", other, time, 100, concat)
        d.write(Operation(PUT, "k", mapOf("v" to "d")))
        c.write(Operation(PUT, "k", mapOf("v" to "c")))
        c.write(Operation(PUT, "k", mapOf("w" to "c")))
        c.resync.sync()
        d.resync.sync()
        val recordedAfter = d.storage.getEventsSince(0).last()
        // d writes first, so c's events are the newer ones and give "c+d". The field w comes from
        // c's second event.
        val mergedAfter = Operation(PUT, "k", mapOf("v" to "c+d", "w" to "c"))
        assertEquals(Event(StateTime(recordedAfter.time.timestamp, mapOf("c" to 2L, "d" to 2L)), mergedAfter), recordedAfter)
        assertEquals(recordedAfter, other.getEventsSince(0).last())
    }

    @Test
    fun `enough operations write a baseline that a new node catches up from`() {
        // A count of 2 lets the two writes below reach the baseline threshold within one sync.
        val a = Node("a", remote, time, 2)
        a.write(Operation(INSERT, "k", mapOf("v" to 1)))
        a.write(Operation(PUT, "k", mapOf("w" to 2)))
        a.resync.sync()

        val baseline = remote.getLatestBaselineSince(0)
        // The INSERT followed by a PUT on the same key is stored as a single INSERT that holds
        // both fields. The baseline is stamped with a's current state time.
        assertEquals(Baseline(a.clock.currentStateTime(), listOf(Operation(INSERT, "k", mapOf("v" to 1, "w" to 2)))), baseline)
        val c = Node("c", remote, time, 2)
        // Node c has no events of its own, so its data can only come from the remote baseline and
        // the events that follow it.
        c.resync.sync()
        assertEquals(a.executor.data, c.executor.data)
    }

    @Test
    fun `vector clocks are ordered entry by entry`() {
        val base = StateTime(5, mapOf("a" to 1L, "b" to 1L))
        // Timestamps play no part in this ordering: an entry of 2 against 1, with every other
        // entry equal, counts as AFTER even though the timestamp is 1 against 5.
        assertEquals(VectorClockOrdering.AFTER, StateTime(1, mapOf("a" to 2L, "b" to 1L)).compareVectorClockTo(base))
        // The missing b entry ranks below base's b of 1, so the result is BEFORE.
        assertEquals(VectorClockOrdering.BEFORE, StateTime(9, mapOf("a" to 1L)).compareVectorClockTo(base))
        assertEquals(VectorClockOrdering.CONCURRENT, StateTime(1, mapOf("a" to 2L, "b" to 0L)).compareVectorClockTo(base))
        assertEquals(VectorClockOrdering.EQUAL, StateTime(9, mapOf("a" to 1L, "b" to 1L)).compareVectorClockTo(base))
        // Comparing an entry of 0 against an empty clock is expected to throw rather than return
        // an ordering.
        assertThrows<IllegalStateException> { StateTime(1, mapOf("a" to 0L)).compareVectorClockTo(StateTime(1, mapOf())) }
    }

    @Test
    fun `merge takes the entry-wise maximum and later timestamp, increment leaves the original alone`() {
        val original = StateTime(3, mapOf("a" to 1L, "b" to 3L))
        // Shared entries take the larger count (a gives 2), entries on one side only are kept (b
        // 3, c 1), and the timestamp becomes the later one, 7.
        assertEquals(StateTime(7, mapOf("a" to 2L, "b" to 3L, "c" to 1L)), original.merge(StateTime(7, mapOf("a" to 2L, "c" to 1L))))
        assertEquals(StateTime(8, mapOf("a" to 1L, "b" to 4L)), original.incrementVectorClock("b", 8))
        // A node that is missing from the clock starts at 1 when it is incremented.
        assertEquals(StateTime(9, mapOf("a" to 1L, "b" to 3L, "c" to 1L)), original.incrementVectorClock("c", 9))
        assertEquals(StateTime(3, mapOf("a" to 1L, "b" to 3L)), original)
    }
}

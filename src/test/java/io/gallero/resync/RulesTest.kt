/*
 * Tests the sync building blocks one at a time, outside a full node. These are the default merge
 * rules, the Merger's choice of when and in what order to call a merge function, the event-count
 * baseline condition, the EventReader's joining of a baseline with later events, and the
 * empty-store and no-remote-events edge cases. Each test builds its objects straight from two
 * in-memory storages that share one SystemTime. The expected results follow from ticks read in the
 * same order the test runs.
 */
package io.gallero.resync

import io.gallero.resync.example.InMemoryClock
import io.gallero.resync.example.InMemoryEventStorage
import io.gallero.resync.example.SystemTime
import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event
import io.gallero.resync.model.MergedOperation
import io.gallero.resync.model.Operation
import io.gallero.resync.model.OperationType
import io.gallero.resync.model.OperationType.DELETE
import io.gallero.resync.model.OperationType.INSERT
import io.gallero.resync.model.OperationType.PUT
import io.gallero.resync.model.StateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private val time = SystemTime()
    private val local = InMemoryEventStorage(time)
    private val remote = InMemoryEventStorage(time)

    /**
     * Every event uses the key "k", so only the clock, type and values differ between cases.
     */
    private fun event(timestamp: Long, clock: Map<String, Long>, type: OperationType = PUT, values: Map<String, Any> = mapOf()) =
        Event(StateTime(timestamp, clock), Operation(type, "k", values))

    @Test
    fun `default merge lets DELETE win, then INSERT over PUT, with newer values winning on shared fields`() {
        val merge = DefaultMergeFunction()
        val put = event(2, mapOf("a" to 2L), PUT, mapOf("x" to "new", "y" to 1))
        val insert = event(1, mapOf("a" to 1L), INSERT, mapOf("x" to "old", "z" to 2))
        val delete = event(1, mapOf("a" to 1L), DELETE, mapOf("x" to "old"))

        // DELETE wins whichever argument it is passed in, and the merged operation carries no
        // values.
        assertEquals(Operation(DELETE, "k", mapOf()), merge.merge(put, delete))
        assertEquals(Operation(DELETE, "k", mapOf()), merge.merge(delete, put))
        // The merged INSERT keeps the newer "x", the PUT's own "y" and the INSERT's own "z".
        assertEquals(Operation(INSERT, "k", mapOf("x" to "new", "y" to 1, "z" to 2)), merge.merge(put, insert))
        assertEquals(Operation(PUT, "k", mapOf("x" to "new", "y" to 1)), merge.merge(put, event(1, mapOf(), PUT, mapOf("x" to "old"))))
    }

    @Test
    fun `merger calls the resolver only for concurrent pairs, newer timestamp first and first on a tie`() {
        val calls = mutableListOf<Pair<Event, Event>>()
        val merger = Merger(object : MergeFunction {
            override fun merge(newerEvent: Event, olderEvent: Event): Operation {
                calls += Pair(newerEvent, olderEvent)
                return Operation(PUT, "k", mapOf("resolved" to true))
            }
        })
        // The clock {a:1} comes before {a:2} even though its timestamp 9 is larger, so the vector
        // clock decides and the resolver is never called.
        val older = event(9, mapOf("a" to 1L), INSERT, mapOf("v" to 1))
        val newer = event(1, mapOf("a" to 2L), PUT, mapOf("v" to 2))
        // The PUT is applied on top of the INSERT: the type stays INSERT and v takes the newer
        // value 2. The entry is not flagged as resolved.
        assertEquals(listOf(MergedOperation(Operation(INSERT, "k", mapOf("v" to 2)))), merger.merge(listOf(newer), listOf(older)))
        assertEquals(listOf<Pair<Event, Event>>(), calls)

        val early = event(1, mapOf("a" to 1L))
        val late = event(2, mapOf("b" to 1L))
        val tie = event(1, mapOf("c" to 1L))
        // The second argument true marks an entry that came from the merge function.
        val resolved = MergedOperation(Operation(PUT, "k", mapOf("resolved" to true)), true)
        assertEquals(listOf(resolved), merger.merge(listOf(early), listOf(late)))
        assertEquals(listOf(resolved), merger.merge(listOf(early), listOf(tie)))
        // The pair late/early is passed newer first by timestamp (2 against 1). For early/tie the
        // timestamps are both 1, so the event from the first list, early, is passed as the newer
        // one.
        assertEquals(listOf(Pair(late, early), Pair(early, tie)), calls)
    }

    @Test
    fun `baseline condition counts operations past the remote baseline, or past zero without one`() {
        // The clock of this event sums to 4, which is the operation count used below.
        local.saveEvents(listOf(event(1, mapOf("a" to 2L, "b" to 2L))))
        assertTrue(EventCountingBaselineCreationCondition(4, local, remote).shouldCreateBaseline())
        // A threshold of 4 passes and 5 does not, so the count must reach the threshold.
        assertFalse(EventCountingBaselineCreationCondition(5, local, remote).shouldCreateBaseline())

        remote.saveBaseline(Baseline(StateTime(0, mapOf("a" to 1L)), listOf()))
        // The remote baseline's clock sums to 1, which leaves 4 − 1 = 3 operations past it.
        assertTrue(EventCountingBaselineCreationCondition(3, local, remote).shouldCreateBaseline())
        assertFalse(EventCountingBaselineCreationCondition(4, local, remote).shouldCreateBaseline())
    }

    @Test
    fun `reader gives the baseline's operations first, then the events after it`() {
        val before = event(1, mapOf("a" to 1L))
        val after = event(5, mapOf("a" to 2L))
        remote.saveEvents(listOf(before))
        // This tick comes after the save of before, so reading from it finds no event.
        val since = time.next()
        assertEquals(listOf<Event>(), EventReader(remote).readEventsSince(since))

        val baseline = Baseline(StateTime(since, mapOf("a" to 1L)), listOf(Operation(INSERT, "k", mapOf())))
        remote.saveBaseline(baseline)
        remote.saveEvents(listOf(after))
        // The baseline's operation comes first, stamped with the baseline's time. Before is left
        // out because the baseline was saved later than it; after was saved later still and
        // follows.
        assertEquals(listOf(Event(baseline.time, baseline.operations[0]), after), EventReader(remote).readEventsSince(0))
    }

    @Test
    fun `an empty store gives the empty baseline`() {
        assertEquals(Baseline.EMPTY, BaselineFactory(EventReader(remote), Merger(DefaultMergeFunction())).createBaseline())
    }

    @Test
    fun `pulling with no remote events executes nothing`() {
        val clock = InMemoryClock(time)
        var executions = 0
        val executor = object : OperationExecutor {
            override fun execute(operations: List<Operation>) {
                executions++
            }
        }
        local.saveEvents(listOf(event(1, mapOf("a" to 1L))))
        // The local event gives something to push, while the empty remote gives nothing to pull.
        // The test expects execute not to be called at all, not even once with an empty list.
        Resync.create(local, remote, clock, executor, DefaultMergeFunction(), 100, Transactor(local, clock, "a")).sync()
        assertEquals(0, executions)
    }
}

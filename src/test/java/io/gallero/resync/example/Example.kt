/*
 * Runs a small multi-node setup entirely in memory. One SystemTime counter stands in for all time,
 * InMemoryEventStorage plays both each node's local store and the shared remote, InMemoryClock
 * holds a node's state time and last sync time, and MapExecutor applies operations to a map of
 * fields. Node joins these parts with Resync.create. The main function writes on two nodes, edits
 * one key on both before they sync so that the edits merge, and then brings up a third node that
 * catches up from the remote.
 */
package io.gallero.resync.example

import io.gallero.resync.DefaultMergeFunction
import io.gallero.resync.EventStorage
import io.gallero.resync.LocalClock
import io.gallero.resync.MergeFunction
import io.gallero.resync.OperationExecutor
import io.gallero.resync.Resync
import io.gallero.resync.Transactor
import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event
import io.gallero.resync.model.Operation
import io.gallero.resync.model.OperationType.DELETE
import io.gallero.resync.model.OperationType.INSERT
import io.gallero.resync.model.OperationType.PUT
import io.gallero.resync.model.StateTime

/**
 * The system time all nodes share: each reading moves it one tick on.
 */
class SystemTime {
    /**
     * Starts at 0, so the first reading is 1. No two readings are ever equal.
     */
    private var now = 0L

    fun next() = ++now
}

/**
 * Keeps events and baselines in memory and answers by when they were saved here.
 */
class InMemoryEventStorage(private val systemTime: SystemTime) : EventStorage {
    /**
     * Each event is paired with the tick at which it was saved. Queries filter on that tick, not
     * on the event's own time.
     */
    private val events = mutableListOf<Pair<Long, Event>>()
    /**
     * Left public so that main can count the stored baselines.
     */
    val baselines = mutableListOf<Pair<Long, Baseline>>()

    /**
     * The bound is inclusive: something saved at exactly the given tick is still returned.
     */
    override fun getEventsSince(timestamp: Long) = events.filter { it.first >= timestamp }.map { it.second }

    override fun saveEvents(events: List<Event>) {
        // The whole batch takes one tick, so events saved together share one save time.
        val savedAt = systemTime.next()
        this.events += events.map { Pair(savedAt, it) }
    }

    /**
     * Returns null when no baseline was saved at or after the given tick.
     */
    override fun getLatestBaselineSince(timestamp: Long) = baselines.lastOrNull { it.first >= timestamp }?.second

    override fun saveBaseline(baseline: Baseline) {
        baselines += Pair(systemTime.next(), baseline)
    }
}

class InMemoryClock(private val systemTime: SystemTime) : LocalClock {
    /**
     * Starts with timestamp 0 and an empty vector clock until the first record or sync updates it.
     */
    private var stateTime = StateTime(0L, mapOf())
    private var lastSync = 0L

    override fun currentStateTime() = stateTime
    override fun updateStateTime(time: StateTime) {
        stateTime = time
    }

    override fun timeOfLastSync() = lastSync
    override fun updateLastSyncTime(timestamp: Long) {
        lastSync = timestamp
    }

    /**
     * Every reading moves the shared time on, so asking for the time has a side effect.
     */
    override fun currentSystemTime() = systemTime.next()
}

/**
 * Applies operations to a map of key to fields.
 */
class MapExecutor : OperationExecutor {
    /**
     * A sorted map makes the printed data come out in key order.
     */
    val data = sortedMapOf<String, Map<String, Any>>()

    override fun execute(operations: List<Operation>) {
        operations.forEach {
            when (it.operation) {
                // INSERT replaces all the fields of the key, while PUT adds its fields to the
                // existing ones and its values win where the names are the same.
                INSERT -> data[it.key] = it.values
                PUT -> data[it.key] = (data[it.key] ?: mapOf()) + it.values
                DELETE -> data.remove(it.key)
            }
        }
    }
}

/**
 * One node: its own storage, clock and data, joined to the shared remote with Resync.create.
 */
class Node(
    name: String,
    remote: EventStorage,
    systemTime: SystemTime,
    baselineEventCount: Int,
    mergeFunction: MergeFunction = DefaultMergeFunction()
) {
    val storage = InMemoryEventStorage(systemTime)
    val clock = InMemoryClock(systemTime)
    val executor = MapExecutor()
    /**
     * The Transactor is given this node's own storage and clock, so locally recorded events and
     * sync share the same state time.
     */
    val resync = Resync.create(
        storage, remote, clock, executor, mergeFunction, baselineEventCount,
        Transactor(storage, clock, name)
    )

    fun write(operation: Operation) {
        // The change is executed on the local data first and then recorded for the next sync to
        // push.
        executor.execute(listOf(operation))
        resync.transactor.recordOperations(listOf(operation))
    }
}

fun main() {
    val systemTime = SystemTime()
    val remote = InMemoryEventStorage(systemTime)
    // A count of 3 lets the writes below reach the baseline threshold during the syncs.
    val a = Node("a", remote, systemTime, 3)
    val b = Node("b", remote, systemTime, 3)

    a.write(Operation(INSERT, "alice", mapOf("name" to "Alice", "city" to "Paris")))
    b.write(Operation(INSERT, "bob", mapOf("name" to "Bob")))
    a.resync.sync()
    b.resync.sync()
    // Both edit alice before either syncs: the merge keeps a's city and b's email.
    a.write(Operation(PUT, "alice", mapOf("city" to "Rome")))
    b.write(Operation(PUT, "alice", mapOf("email" to "alice@example.org")))
    b.write(Operation(DELETE, "bob", mapOf()))
    a.resync.sync()
    b.resync.sync()
    // Node a syncs a second time to pull the merged result that b pushed in its sync.
    a.resync.sync()

    val c = Node("c", remote, systemTime, 3)
    // Node c has nothing of its own and catches up only from what is on the remote.
    c.resync.sync()

    println("baselines on the remote: ${remote.baselines.size}")
    listOf("a" to a, "b" to b, "c" to c).forEach { (name, node) -> println("$name: ${node.executor.data}") }
}

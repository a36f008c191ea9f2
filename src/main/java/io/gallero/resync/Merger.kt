/*
 * Combines local and remote events into one merged operation per key. Events are grouped by key
 * and folded pairwise. Each fold orders the pair by vector clock and merges it with the injected
 * resolver when the events are concurrent, or with DefaultMergeFunction otherwise. It also
 * remembers whether any conflict occurred. BaselineFactory calls this with an empty remote list.
 */
package io.gallero.resync

import io.gallero.resync.model.Event
import io.gallero.resync.model.MergedOperation
import io.gallero.resync.model.VectorClockOrdering

open class Merger(private val conflictResolver: MergeFunction) {

    private val defaultMergeFunction = DefaultMergeFunction()

    /**
     * Local events come first in the concatenation, and groupBy keeps encounter order, so each
     * key's fold starts from local events. Every group holds at least one event, so reduce never
     * sees an empty list.
     */
    open fun merge(localEvents: List<Event>, remoteEvents: List<Event>) =
        (localEvents + remoteEvents).groupBy { it.operation.key }.map { entry ->
            entry.value.map { defaultMergeContext(it) }
                .reduce { acc, mergeContext -> reduceOperations(acc, mergeContext) }
        }.map { it.toMergeOperation() }

    private fun reduceOperations(
        first: MergeContext,
        second: MergeContext,
    ): MergeContext {
        val (newestEvent, oldestEvent) = newestAndOldestEvents(first.event, second.event)
        // The merged event keeps the newer event's time. The conflict flag is carried forward, so a
        // later ordered event does not drop an earlier concurrent merge.
        return MergeContext(
            Event(
                newestEvent.time,
                mergedOperationForEvents(newestEvent, oldestEvent)
            ),
            first.mergedWithConflicts || concurrentEvents(
                first.event,
                second.event
            )
        )
    }

    private fun defaultMergeContext(event: Event) = MergeContext(event, false)

    /**
     * For the accumulator, this compares the merged event's time, which is the newest time seen so
     * far, not the time of each original event.
     */
    private fun concurrentEvents(first: Event, second: Event) =
        first.time.compareVectorClockTo(second.time) == VectorClockOrdering.CONCURRENT

    private fun mergedOperationForEvents(newestEvent: Event, oldestEvent: Event) =
        if (concurrentEvents(newestEvent, oldestEvent)) {
            conflictResolver.merge(newestEvent, oldestEvent)
        } else {
            defaultMergeFunction.merge(newestEvent, oldestEvent)
        }

    private fun newestAndOldestEvents(first: Event, second: Event): Pair<Event, Event> {
        return when (first.time.compareVectorClockTo(second.time)) {
            VectorClockOrdering.AFTER -> Pair(
                first,
                second
            )
            VectorClockOrdering.BEFORE -> Pair(
                second,
                first
            )
            VectorClockOrdering.CONCURRENT -> {
                // Concurrent clocks fall back to the wall-clock timestamp. On a tie, first, which
                // is the accumulated event, is kept as the newer one.
                val firstIsNewer = first.time.timestamp >= second.time.timestamp
                if (firstIsNewer) Pair(first, second) else Pair(second, first)
            }
            else -> Pair(
                second,
                first
            )
        }
    }

    private data class MergeContext(
        val event: Event,
        val mergedWithConflicts: Boolean,
    ) {
        fun toMergeOperation() = MergedOperation(
            event.operation,
            mergedWithConflicts
        )
    }
}

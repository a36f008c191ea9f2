/*
 * Builds a baseline from every stored event. It reads from timestamp zero, merges the events per
 * key, and stamps the result with the merged times of all the events.
 */
package io.gallero.resync

import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event

open class BaselineFactory(private val eventReader: EventReader, private val merger: Merger) {

    open fun createBaseline(): Baseline {
        val allEvents = eventReader.readEventsSince(0)
        // An empty history returns EMPTY early, because the reduce in mergedTime throws on an
        // empty list.
        if (allEvents.isEmpty()) {
            return Baseline.EMPTY
        }
        val mergedOperations = merger.merge(allEvents, emptyList())
        val time = mergedTime(allEvents)

        return Baseline(time, mergedOperations.map { it.operation })
    }

    private fun mergedTime(allEvents: List<Event>) =
        allEvents.map { it.time }.reduce { acc, stateTime -> acc.merge(stateTime) }
}

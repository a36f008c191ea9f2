/*
 * Reads the latest baseline since a timestamp, expanded into events, followed by the stored events
 * after that baseline's time. When there is no baseline, it reads the events after the given
 * timestamp instead.
 */
package io.gallero.resync

import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event
import io.gallero.resync.model.asEvents

open class EventReader(private val storage: EventStorage) {

    open fun readEventsSince(timestamp: Long): List<Event> {
        val baseline = storage.getLatestBaselineSince(timestamp)
        
        return baseline.asEvents() + eventsSinceLastBaseline(baseline, timestamp)
    }

    private fun eventsSinceLastBaseline(
        baseline: Baseline?,
        timestamp: Long
    ) = storage.getEventsSince(baseline?.time?.timestamp ?: timestamp)
}

/*
 * Pulls remote events recorded since a timestamp and, only if there are any, merges them with
 * local events from the same window. The merged operations go to the merge integrator together
 * with the combined latest state time of both sides.
 */
package io.gallero.resync

import io.gallero.resync.model.Event
import io.gallero.resync.model.StateTime

open class Puller(private val localReader: EventReader,
             private val remoteReader: EventReader,
             private val merger: Merger,
             private val mergeIntegrator: MergeIntegrator) {


    open fun pullStateFrom(timestamp: Long) {
        val remoteEvents = remoteReader.readEventsSince(timestamp)
        if (remoteEvents.isEmpty()) return

        val localEvents = localReader.readEventsSince(timestamp)
        mergeIntegrator.integrateMerge(latestKnownTime(localEvents + remoteEvents), merger.merge(localEvents, remoteEvents))
    }

    /**
     * reduce fails on an empty list, but the early return in pullStateFrom ensures at least one
     * remote event is present.
     */
    private fun latestKnownTime(events: List<Event>) = events.map(Event::time).reduce(StateTime::merge)

}

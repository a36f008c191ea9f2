/*
 * Storage contract for events and baselines, both queried by timestamp, which EventReader reads
 * through.
 */
package io.gallero.resync

import io.gallero.resync.model.Baseline
import io.gallero.resync.model.Event

interface EventStorage {

    fun getEventsSince(timestamp: Long): List<Event>
    fun saveEvents(events: List<Event>)

    fun getLatestBaselineSince(timestamp: Long): Baseline?

    fun saveBaseline(baseline: Baseline)
}

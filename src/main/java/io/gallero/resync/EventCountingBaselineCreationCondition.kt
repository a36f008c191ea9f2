package io.gallero.resync

import io.gallero.resync.model.StateTime

/**
 * Creates a new baseline if the number of operations since the last baseline is greater than or equal to the given
 * threshold.
 */
class EventCountingBaselineCreationCondition(
    private val eventCountThreshold: Int,
    private val localStorage: EventStorage,
    private val remoteStorage: EventStorage
) :
    BaselineCreationCondition {

    override fun shouldCreateBaseline(): Boolean {
        val baseline = remoteStorage.getLatestBaselineSince(0)
        // Without a remote baseline, local events are counted from zero.
        val timestampOfLastBaseline = baseline?.time?.timestamp ?: 0
        val operationsAtBaseline = baseline?.let { countOperationsAt(it.time) } ?: 0
        
        val events = localStorage.getEventsSince(timestampOfLastBaseline)
        // A count is the sum of vector clock entries. For example, a baseline at sum 10 and an
        // event at sum 15 give 5 operations, which are checked against the threshold.
        return events.any { countOperationsAt(it.time) - operationsAtBaseline >= eventCountThreshold }
    }

    private fun countOperationsAt(time: StateTime): Long {
        return time.vectorClock.values.sum()
    }
}

/*
 * Turns a batch of operations into local events, stamping each with a state time that advances
 * this node's vector clock.
 */
package io.gallero.resync

import io.gallero.resync.model.Event
import io.gallero.resync.model.Operation

open class Transactor(private val localStorage: EventStorage,
                 private val localClock: LocalClock,
                 private val nodeName: String) {

    open fun recordOperations(operations: List<Operation>) {
        var currentStateTime = localClock.currentStateTime()
        localStorage.saveEvents(operations.map {
            // Each step builds on the previous stamp and publishes it at once, so three operations
            // yield three successive increments.
            currentStateTime = currentStateTime.incrementVectorClock(nodeName, localClock.currentSystemTime())
            localClock.updateStateTime(currentStateTime)
            Event(currentStateTime, it)
        })
    }
}

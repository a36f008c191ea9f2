/*
 * Holds the local vector-clock state time, the last sync timestamp and the system time.
 */
package io.gallero.resync

import io.gallero.resync.model.StateTime

interface LocalClock {

    fun currentStateTime(): StateTime
    fun updateStateTime(time: StateTime)

    fun timeOfLastSync(): Long
    fun updateLastSyncTime(timestamp: Long)

    fun currentSystemTime(): Long
}

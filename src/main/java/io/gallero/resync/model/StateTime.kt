/*
 * Holds the time of a replica state as a wall timestamp plus a per-node vector clock, and supports
 * causal comparison, merging and local increments. Each operation returns a new StateTime or an
 * ordering and leaves the receiver unchanged. Comparison first aligns both clocks to a shared key
 * set, filling gaps with zero. It then classifies each key and folds the per-key results into one
 * VectorClockOrdering. Merge takes per-key maxima, while increment bumps one node's counter and
 * stamps a supplied time.
 */
package io.gallero.resync.model

import java.util.Collections

data class StateTime(
        val timestamp: Long,
        val vectorClock: Map<String, Long>
) {
    /**
     * Compares the vector clocks entry by entry and returns a result summary.
     *
     * Entry orderings found     Result
     * BEFORE and AFTER          CONCURRENT
     * BEFORE (with EQUAL)       BEFORE
     * AFTER (with EQUAL)        AFTER
     * only EQUAL                IllegalStateException
     *
     * Clocks that are equal as maps are EQUAL.
     */
    fun compareVectorClockTo(another: StateTime): VectorClockOrdering {

        // equal clocks need no entry-wise comparison
        if (another.vectorClock == vectorClock) {
            return VectorClockOrdering.EQUAL
        }

        // Zero-filling gives both clocks one key set, so sorting each by key puts the same key at
        // the same zip position.
        val (thisVectorClock, anotherVectorClock) = unifyKeys(vectorClock, another.vectorClock)

        val orderings = thisVectorClock.entries
                .sortedBy { it.key }
                .zip(anotherVectorClock.entries.sortedBy { it.key }) { thisEntry, otherEntry ->
                    when {
                        thisEntry.key == otherEntry.key -> {
                            when {
                                thisEntry.value > otherEntry.value -> VectorClockOrdering.AFTER
                                thisEntry.value < otherEntry.value -> VectorClockOrdering.BEFORE
                                else -> VectorClockOrdering.EQUAL
                            }
                        }
                        else -> VectorClockOrdering.CONCURRENT
                    }
                }

        return when {
            orderings.contains(VectorClockOrdering.CONCURRENT) ->
                VectorClockOrdering.CONCURRENT

            // Example: {a:2,b:1} vs {a:1,c:1} unify to {a:2,b:1,c:0} and {a:1,b:0,c:1}, giving
            // AFTER, AFTER, BEFORE, which this branch reports as CONCURRENT.
            orderings.contains(VectorClockOrdering.AFTER) &&
                    orderings.contains(VectorClockOrdering.BEFORE) ->
                VectorClockOrdering.CONCURRENT

            orderings.contains(VectorClockOrdering.AFTER) ->
                VectorClockOrdering.AFTER

            orderings.contains(VectorClockOrdering.BEFORE) ->
                VectorClockOrdering.BEFORE
            else -> throw IllegalStateException()
        }
    }

    private fun <K> unifyKeys(first: Map<K, Long>, second: Map<K, Long>): Pair<Map<K, Long>, Map<K, Long>> {
        return Pair(
                fillMissingKeysWithZero(first, second.keys),
                fillMissingKeysWithZero(second, first.keys))
    }

    private fun <K> fillMissingKeysWithZero(map: Map<K, Long>, keys: Set<K>): Map<K, Long> {
        // Keys already in map keep their value, and a key present only in keys gets 0L.
        return (map.keys + keys).map { Pair(it, map.get(it) ?: 0L) }.toMap()
    }

    fun merge(another: StateTime): StateTime {

        // For each key the larger counter wins, and a key found in only one clock keeps its value.
        val mergedVectorClock = (vectorClock.entries + another.vectorClock.entries)
                .groupBy({ it.key }, { it.value })
                .mapValues { it.value.reduce { a, b -> Math.max(a, b) } }

        return StateTime(timestamp = Math.max(timestamp, another.timestamp),
                vectorClock = mergedVectorClock)
    }

    fun incrementVectorClock(nodeName: String, timestamp: Long): StateTime {
        // Copying leaves the receiver's clock unchanged, and a node with no entry goes from 0 to
        // 1.
        val newVectorClock = HashMap(vectorClock)
        newVectorClock[nodeName] = (newVectorClock[nodeName] ?: 0L) + 1

        // The timestamp is taken from the argument as given and is not compared with the current
        // one.
        return StateTime(timestamp = timestamp, vectorClock = Collections.unmodifiableMap(newVectorClock))
    }
}

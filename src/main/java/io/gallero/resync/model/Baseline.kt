/*
 * Holds a timed snapshot of operations and expands it into events; a null baseline yields none.
 */
@file:JvmName("BaselineKt")

package io.gallero.resync.model

data class Baseline(val time: StateTime, val operations: List<Operation>) {
    companion object PredefinedObjects {
        val EMPTY = Baseline(StateTime(0L, mapOf()), listOf())
    }
}

fun Baseline?.asEvents(): List<Event> = if (this == null) listOf() else operations.map { Event(time, it) }

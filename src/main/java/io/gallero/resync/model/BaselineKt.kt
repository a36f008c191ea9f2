@file:JvmName("BaselineKt")

package io.gallero.resync.model

/**
 * A null baseline yields no events. Every operation shares the baseline's time.
 */
fun Baseline?.asEvents(): List<Event> = if (this == null) listOf() else operations.map { Event(time, it) }

/*
 * Pairs an operation with the state time it was recorded at.
 */
package io.gallero.resync.model

data class Event(val time: StateTime, val operation: Operation)

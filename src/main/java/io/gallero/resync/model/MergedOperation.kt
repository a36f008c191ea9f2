/*
 * Wraps an operation with a conflict-merge flag that defaults to false.
 */
package io.gallero.resync.model

data class MergedOperation(val operation: Operation, val conflictMerge: Boolean = false)

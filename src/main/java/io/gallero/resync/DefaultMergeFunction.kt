/*
 * Merges two events on one key for the ordered, non-concurrent case. A delete on either side wins.
 * Otherwise an insert on either side makes the result an insert, and otherwise the result is a
 * put.
 */
package io.gallero.resync

import io.gallero.resync.model.Event
import io.gallero.resync.model.Operation
import io.gallero.resync.model.OperationType.DELETE
import io.gallero.resync.model.OperationType.INSERT
import io.gallero.resync.model.OperationType.PUT

class DefaultMergeFunction : MergeFunction {

    override fun merge(newerEvent: Event, olderEvent: Event) =
        when {
            // Delete is checked first, so it beats insert whichever event carried it, and the
            // result has no values.
            hasDeleteOperations(newerEvent, olderEvent) -> {
                Operation(DELETE, newerEvent.operation.key, mapOf())
            }

            hasInsertOperations(newerEvent, olderEvent) -> {
                // In the map plus, newer values override older ones for the same key. For example,
                // older {a=1, b=2} plus newer {b=3} gives {a=1, b=3}.
                Operation(INSERT, newerEvent.operation.key, olderEvent.operation.values + newerEvent.operation.values)
            }

            else -> {
                Operation(PUT, newerEvent.operation.key, olderEvent.operation.values + newerEvent.operation.values)
            }
        }

    private fun hasInsertOperations(newestEvent: Event, oldestEvent: Event) =
        newestEvent.operation.operation == INSERT || oldestEvent.operation.operation == INSERT

    private fun hasDeleteOperations(newestEvent: Event, oldestEvent: Event) =
        newestEvent.operation.operation == DELETE || oldestEvent.operation.operation == DELETE
}

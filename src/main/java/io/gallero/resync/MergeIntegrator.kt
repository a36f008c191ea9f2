/*
 * Applies a merge result locally. It runs every merged operation, advances the local clock to the
 * merged time, and then records through the transactor only the operations that came from conflict
 * merges.
 */
package io.gallero.resync

import io.gallero.resync.model.MergedOperation
import io.gallero.resync.model.StateTime

open class MergeIntegrator(
    private val operationExecutor: OperationExecutor,
    private val transactor: Transactor,
    private val localClock: LocalClock
) {

    open fun integrateMerge(time: StateTime, operations: List<MergedOperation>) {
        operationExecutor.execute(operations.map { it.operation })
        localClock.updateStateTime(time)
        transactor.recordOperations(operations.filter { it.conflictMerge }.map { it.operation })
    }
}

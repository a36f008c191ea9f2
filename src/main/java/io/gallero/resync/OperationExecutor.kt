package io.gallero.resync

import io.gallero.resync.model.Operation

interface OperationExecutor {

    fun execute(operations: List<Operation>)
}

/*
 * Describes a typed operation on a key with a value map, plus a predefined PUT placeholder.
 */
package io.gallero.resync.model

data class Operation(val operation: OperationType,
                     val key: String,
                     val values: Map<String, Any>) {
    companion object PredefinedObjects {
        val DUMMY_OPERATION = Operation(OperationType.PUT, "", mapOf())
    }
}

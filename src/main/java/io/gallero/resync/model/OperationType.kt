package io.gallero.resync.model

/**
 * Kind of change an operation makes to the value stored under its key.
 */
enum class OperationType {
    PUT,
    INSERT,
    DELETE
}

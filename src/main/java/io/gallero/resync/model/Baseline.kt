package io.gallero.resync.model

data class Baseline(val time: StateTime, val operations: List<Operation>) {
    companion object PredefinedObjects {
        /**
         * Zero time with no node entries and no operations.
         */
        val EMPTY = Baseline(StateTime(0L, mapOf()), listOf())
    }
}

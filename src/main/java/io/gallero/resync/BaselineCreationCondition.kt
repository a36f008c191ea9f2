package io.gallero.resync

/**
 * Policy consulted to decide whether a new baseline is due.
 */
interface BaselineCreationCondition {

    /**
     * Checks if a new baseline should be created.
     * @return true if a new baseline should be created.
     */
    fun shouldCreateBaseline(): Boolean
}

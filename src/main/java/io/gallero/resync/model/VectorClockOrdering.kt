/*
 * Lists the four results of comparing two StateTime vector clocks.
 */
package io.gallero.resync.model

enum class VectorClockOrdering {
    AFTER,
    BEFORE,
    EQUAL,
    CONCURRENT
}

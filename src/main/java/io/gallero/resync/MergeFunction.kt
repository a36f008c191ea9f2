/*
 * Strategy that Merger calls to resolve concurrent events on one key.
 */
package io.gallero.resync

import io.gallero.resync.model.Event
import io.gallero.resync.model.Operation

interface MergeFunction {

    fun merge(newerEvent: Event, olderEvent: Event): Operation
}

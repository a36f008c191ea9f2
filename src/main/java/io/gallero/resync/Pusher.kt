/*
 * Pushes every local event since a timestamp to remote storage, then saves a new remote baseline
 * when the creation condition holds. Events are sent first, so the condition sees the pushed
 * events.
 */
package io.gallero.resync

open class Pusher(private val localStorage: EventStorage,
             private val remoteStorage: EventStorage,
             private val baselineCreationCondition: BaselineCreationCondition,
             private val baselineFactory: BaselineFactory) {


    open fun pushEventsFrom(timestamp: Long) {
        pushLocalEventsToRemote(timestamp)
        pushBaselineIfNeeded()
    }

    private fun pushLocalEventsToRemote(timestamp: Long) = remoteStorage.saveEvents(localStorage.getEventsSince(timestamp))

    private fun pushBaselineIfNeeded() {
        if (baselineCreationCondition.shouldCreateBaseline()) {
            remoteStorage.saveBaseline(baselineFactory.createBaseline())
        }
    }
}

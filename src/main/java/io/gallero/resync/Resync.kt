package io.gallero.resync

class Resync(private val puller: Puller,
             private val pusher: Pusher,
             private val localClock: LocalClock,
             val transactor: Transactor) {


    /**
     * The start time is read before pulling and pushing, so the next sync's window begins no later
     * than this run's start. Pull and push use the same last-sync time, and the stored time
     * advances only after both return.
     */
    fun sync() {
        val timeOfLastSync = localClock.timeOfLastSync()
        val timeOfSyncStart = localClock.currentSystemTime()
        puller.pullStateFrom(timeOfLastSync)
        pusher.pushEventsFrom(timeOfLastSync)
        localClock.updateLastSyncTime(timeOfSyncStart)
    }

    companion object Factory {
        /**
         * Wires the components. One Merger is shared by the puller and the baseline factory.
         * Separate EventReaders wrap the same remote storage, and the transactor goes both to the
         * MergeIntegrator and to the returned Resync.
         */
        fun create(localEventStorage: EventStorage,
                   remoteEventStorage: EventStorage,
                   localClock: LocalClock,
                   operationExecutor: OperationExecutor,
                   conflictResolver: MergeFunction,
                   baselineEventCount: Int,
                   transactor: Transactor): Resync {
            val merger = Merger(conflictResolver)
            val puller = Puller(EventReader(localEventStorage),
                EventReader(remoteEventStorage),
                merger,
                MergeIntegrator(operationExecutor, transactor, localClock))
            val factory = BaselineFactory(EventReader(remoteEventStorage), merger)
            return Resync(puller,
                Pusher(localEventStorage,
                    remoteEventStorage,
                    EventCountingBaselineCreationCondition(baselineEventCount,
                            localEventStorage,
                            remoteEventStorage),
                    factory),
                localClock,
                transactor)
        }
    }
}

package gc

import java.util.concurrent.TimeUnit

/** The cache's garbage collector: its parameters, and the delays of its scheduled runs. */
class GarbageCollector(@JvmField val params: Params) {
    /** cacheSizeBytes = -1 turns collection off. */
    class Params(@JvmField val cacheSizeBytes: Long)

    companion object {
        /**
         * The first run comes one minute after start and later runs every five minutes: 60000 ms
         * and 300000 ms.
         */
        @JvmField
        val INITIAL_DELAY = TimeUnit.MINUTES.toMillis(1)
        @JvmField
        val REPEAT_DELAY = TimeUnit.MINUTES.toMillis(5)
    }
}

/** What holds the collectable data: runs one collection with the given collector. */
fun interface CollectionSource {
    fun collectGarbage(collector: GarbageCollector)
}

/** Something that schedules work once started. */
interface Scheduler {
    fun start()
}

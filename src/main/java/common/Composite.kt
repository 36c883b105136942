package common

import app.account.CacheEditor
import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import gc.CollectionSource
import gc.GarbageCollector
import runtime.Assembly

/** The runtime's backend registry, built from the context and its configuration. */
class Composite(vararg parts: Any?) : Assembly(*parts)

/** Kind 22: one garbage-collection run of a scheduler (CacheEditor kind 6), after which it schedules the next. */
class BoundTask(private val scheduler: CacheEditor, val kind: Int) : Runnable {
    /**
     * Each run queues the next one. A collection that throws skips start and ends the chain.
     */
    override fun run() {
        (scheduler.value as CollectionSource).collectGarbage(scheduler.owner as GarbageCollector)
        // flag is set only after the collection returns, before the next run is scheduled.
        scheduler.flag = true
        scheduler.start()
    }
}

/**
 * Kind 18: the subscription that follows changes of the app's data-collection default. It needs to do nothing:
 * CacheEditor kind 2 reads the current default each time it has no explicit setting.
 */
class ChangeHandler(val kind: Int) : EventHandler<Any?> {
    override fun handle(event: Event<Any?>) {}
}

/** The store of custom keys that CacheEditor kind 1 is made for. */
class KeyStore

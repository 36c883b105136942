package async

import android.os.Handler
import android.os.Looper

/**
 * Kind 27: one named value of a toString helper (CacheEditor kind 4), linked to the next one. As the queue of the
 * garbage-collection scheduler (CacheEditor kind 6) it runs each task on the main thread after its delay.
 */
open class Holder(val kind: Int) {
    @JvmField
    var name: String? = null
    @JvmField
    var value: Any? = null
    @JvmField
    var next: Holder? = null

    fun enqueueAfterDelay(timerId: TimerId, delayMs: Long, task: Runnable) {
        // A new main-looper Handler is made on each call. timerId is the token, so
        // removeCallbacksAndMessages with it cancels the task.
        Handler(Looper.getMainLooper()).postDelayed(task, timerId, delayMs)
    }
}

/** What a delayed task of the queue is for. */
enum class TimerId { GARBAGE_COLLECTION }

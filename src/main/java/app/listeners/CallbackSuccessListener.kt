/*
 * Adapts a Kotlin function to the Tasks OnSuccessListener interface, so a lambda receives a task's
 * success result.
 */
package app.listeners

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Each case index forwards the success result unchanged to the callback.
 */
class CallbackSuccessListener(
    val callback: (o: Any?) -> Unit,
    val caseIndex: Int
): OnSuccessListener<Any> {
    override fun onSuccess(o: Any?) {
        // The branch taken never changes the outcome, so any integer, even one outside 0 to 6, is
        // accepted.
        when(caseIndex) {
            0 -> {
                callback.invoke(o)
            }
            1 -> { callback.invoke(o) }
            2 -> { callback.invoke(o) }
            3 -> { callback.invoke(o) }
            4 -> { callback.invoke(o) }
            5 -> {
                callback.invoke(o)
            }
            6 -> { callback.invoke(o) }
            else -> { callback.invoke(o) }
        }
    }
}

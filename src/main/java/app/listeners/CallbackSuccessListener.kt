package app.listeners

import com.google.android.gms.tasks.OnSuccessListener
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.startup.SignUpAct

/**
 * Each case index forwards the success result unchanged to the callback; the index only selects
 * which activity's static field is read first.
 */
class CallbackSuccessListener(
    val callback: (o: Any?) -> Unit,
    val caseIndex: Int
): OnSuccessListener<Any> {
    override fun onSuccess(o: Any?) {
        when(caseIndex) {
            0 -> {
                // only reads the activity's static field
                val DEFAULT_VALUE = HomeAct.DEFAULT_REQUEST_CODE
                callback.invoke(o)
            }
            1 -> { callback.invoke(o) }
            2 -> { callback.invoke(o) }
            3 -> { callback.invoke(o) }
            4 -> { callback.invoke(o) }
            5 -> {
                // only reads the activity's static field
                val DEFAULT_REQUEST = SignUpAct.DEFAULT_REQUEST
                callback.invoke(o)
            }
            6 -> { callback.invoke(o) }
            else -> { callback.invoke(o) }
        }
    }
}

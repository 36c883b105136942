package app.chat

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.messaging.TopicSubscriber
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.Calendar

/**
 * Swipe-to-refresh handler for TopicMessagesFragment: clears the list and lists the window that
 * the "duration" setting names at this moment again; on a successful task it subscribes to the topic.
 */
class EntertainRefreshListener(private val fragment: TopicMessagesFragment) :
    SwipeRefreshLayout.OnRefreshListener, OnCompleteListener<DocumentReference> {

    override fun onRefresh() {
        // Only the exact string "weekly" picks the seven-day window. Any other value, including
        // the default "Daily", picks today since midnight.
        val duration = fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
            .getString("duration", "Daily")
        // Cleared first, so the refresh listener's duplicate check starts from an empty list.
        fragment.messageList.clear()
        fragment.entertainAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messagesSubscription?.remove()
        fragment.messagesListener?.remove()
        // Calendar.getInstance uses the device's default time zone, so midnight here is local
        // midnight.
        val calendar = Calendar.getInstance()
        if (duration == "weekly") {
            // Seven days back from now, at the current time of day.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
        } else {
            // Local midnight today.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }
        // The query is newest first, and the callback reverses each batch. Kind 1 skips messages
        // already in the list.
        fragment.messagesListener = fragment.messagesCollection
            .whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(EntertainMessagesCallback(fragment, 1))
        // The spinner stops once the listener is attached, not when its first results arrive.
        fragment.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * This is called for the task that adds a document. A failed add leaves the topic subscription
     * as it was.
     */
    override fun onComplete(task: Task<DocumentReference>) {
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

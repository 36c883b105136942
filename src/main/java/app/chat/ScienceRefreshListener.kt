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
 * Listener for pull-to-refresh in the Science chat.
 * Refetches messages from Firestore based on the selected duration range.
 */
class ScienceRefreshListener(private val fragment: ScienceChatFragment) : SwipeRefreshLayout.OnRefreshListener,
    OnCompleteListener<DocumentReference> {

    /**
     * Triggered when the user pulls to refresh.
     * Reloads messages based on selected time range.
     */
    override fun onRefresh() {
        // Any value other than "weekly", including the "Daily" default, uses the today-only
        // branch.
        val duration =
            fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
                .getString("duration", "Daily")

        // Emptied before the query so that ChatSnapshotListener mode 1 treats every fetched
        // message as new.
        fragment.messageList.clear()
        fragment.scienceAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messagesRegistration?.remove()
        fragment.refreshRegistration?.remove()

        val today = Calendar.getInstance()
        val startOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
        // Hour, minute, second and millisecond are all zeroed on one instance, so
        // the cutoff is local midnight.
        val timeToCompare = startOfDay.apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        val msgQuery = if (duration == "weekly") {
            today.add(Calendar.DAY_OF_YEAR, -7) // Last 7 days for weekly duration
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(today.time))
        } else {
            // Default case (daily), show messages from today
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(timeToCompare))
        }

        // Sync refreshed data via snapshot listener
        fragment.refreshRegistration = msgQuery.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(ChatSnapshotListener(fragment, 1))

        // Runs as soon as the listener is attached, before any data arrives.
        fragment.swipeRefreshLayout.setRefreshing(false)
    }

    /**
     * Triggered when the task completes.
     * Subscribes to the topic if it was successful.
     */
    override fun onComplete(task: Task<DocumentReference>) {
        // Subscribes to the topic only after a successful task; a failure is silently ignored.
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

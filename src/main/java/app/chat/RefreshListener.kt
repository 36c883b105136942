package app.chat

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.messaging.TopicSubscriber
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.Calendar

/**
 * Swipe-to-refresh handler for MessagesFragment. On each refresh it clears the shown list and
 * registers a fresh query with the same daily or weekly cutoff rules.
 */
class RefreshListener(private val fragment: MessagesFragment)
    : SwipeRefreshLayout.OnRefreshListener, OnCompleteListener<DocumentReference> {

    override fun onRefresh() {
        val sharedPreferences = fragment.requireContext().getSharedPreferences("MessageSettings", android.content.Context.MODE_PRIVATE)
        val duration = sharedPreferences.getString("duration", "Daily") // Default to "Daily"
        // The list is cleared before the new query is registered, so results from the new listener
        // start from an empty list.
        fragment.messageList.clear()
        fragment.messageAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messagesSubscription?.remove()
        fragment.messagesListener?.remove()

// Get the current time in the default timezone
        val calendar = Calendar.getInstance()

// Start of today (12:00 AM), used for daily
        val todayStart = Calendar.getInstance().run {
            // For daily, we want the start of today (12:00 AM)
            set(Calendar.HOUR_OF_DAY, 0)   // Set the hour to 0 (12 AM)
            set(Calendar.MINUTE, 0)       // Set the minutes to 0
            set(Calendar.SECOND, 0)       // Set the seconds to 0
            set(Calendar.MILLISECOND, 0)  // Set the milliseconds to 0
            // This is midnight today in local time, the same cutoff MessagesFragment uses for the
            // daily case.
            time
        }

// Use todayStart for querying messages
        fragment.messagesListener = if (duration == "weekly") {
            // Calculate the date 7 days ago
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Set calendar to 7 days ago
            // The weekly cutoff is now minus 7 days at the current time of day.
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            // For daily messages, use todayStart (start of today 12:00 AM)
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(todayStart))
        }
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(SnapshotHandler(fragment, 0))
        // The spinner is stopped as soon as the query is registered, not when its first results
        // arrive.
        fragment.swipeRefreshLayout.setRefreshing(false)
    }

    /**
     * Only a successful task triggers the topic subscription call; failures are ignored.
     */
    override fun onComplete(task: Task<DocumentReference>) {
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

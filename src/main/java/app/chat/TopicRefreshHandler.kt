package app.chat

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.messaging.TopicSubscriber
import app.util.DateUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.Calendar

/**
 * Serves as both the swipe-refresh handler and a task completion listener for TechChatFragment.
 */
class TopicRefreshHandler(private val fragment: TechChatFragment) :
    SwipeRefreshLayout.OnRefreshListener, OnCompleteListener<DocumentReference> {

    // Handle the swipe refresh event
    override fun onRefresh() {
        val sharedPreferences = fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // The "Daily" default and any value other than the exact string "weekly" select the
        // todayStart window.
        val duration = sharedPreferences.getString("duration", "Daily")
        // Reload the chat by re-querying Firestore
        fragment.messageList.clear() // Clear existing messages
        fragment.techAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messagesListener?.remove()
        fragment.refreshListener?.remove()

        val calendar = Calendar.getInstance()
        val startTime = DateUtils.getTimeRange(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0)
        val todayStart = DateUtils.adjustTimeRange(startTime, Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
        val query = if (duration=="weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Subtract 7 days
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(todayStart))
        }
        // Re-add the snapshot listener
        fragment.refreshListener = query.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(MessageLoadCallback(fragment, 1))
        // Hide the refresh indicator
        fragment.swipeRefreshLayout.isRefreshing = false
    }
    override fun onComplete(task: Task<DocumentReference>) {
        // If the task succeeded, subscribe to the topic
        if (task.isSuccessful) {
            val context: Context = fragment.requireContext()
            TopicSubscriber.subscribe(context, fragment.topic)
        }
    }
}

package app.chat

import android.content.Context
import app.messaging.TopicSubscriber
import app.util.DateUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.Calendar

/**
 * Serves as both the swipe-refresh handler and a task completion listener for TechChatFragment.
 */
class TopicRefreshHandler(private val fragment: TechChatFragment) :
    D0.j_2, OnCompleteListener<Any> {

    // Handle the swipe refresh event
    override fun a() {
        val sharedPreferences = fragment.J().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // The "Daily" default and any value other than the exact string "weekly" select the
        // endTime window.
        val duration = sharedPreferences.getString("duration", "Daily")
        // Reload the chat by re-querying Firestore
        fragment.messageList.clear() // Clear existing messages

        val calendar = Calendar.getInstance()
        val startTime = DateUtils.getTimeRange(11, 0, 12, 0)
        val endTime = DateUtils.adjustTimeRange(startTime, 13, 0, 14, 0)
        val query = if (duration=="weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Subtract 7 days
            fragment.messagesCollection.c(t2.q_2(calendar.time))
        } else {
            fragment.messagesCollection.c(t2.q_2(endTime!!))
        }
        // Re-add the snapshot listener
        fragment.refreshListener = query.b().a(MessageLoadCallback(fragment, 1))
        // Hide the refresh indicator
        fragment.swipeRefreshLayout.isRefreshing = false
    }
    override fun onComplete(task: Task<Any>) {
        // If the task succeeded, subscribe to the topic
        if (task.isSuccessful) {
            val context: Context = fragment.J()
            TopicSubscriber.subscribe(context, fragment.topic)
        }
    }
}

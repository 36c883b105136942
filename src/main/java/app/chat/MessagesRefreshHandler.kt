/*
 * Handles pull-to-refresh and send completion for a SportsChatFragment. A refresh empties the
 * list, drops both live registrations and re-queries the topic's messages over the daily or weekly
 * window, feeding results to MessagesEventListener case 1. A successful send calls
 * TopicSubscriber.subscribe with the fragment's topic.
 */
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

class MessagesRefreshHandler(val owner: SportsChatFragment) :
    SwipeRefreshLayout.OnRefreshListener,
    OnCompleteListener<DocumentReference> {
    override fun onRefresh() {
        val sharedPreferences = owner.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        var duration = sharedPreferences.getString("duration", "Daily")

        // Cleared before re-querying, because the new listener's first snapshot reports every
        // matching document as added again.
        owner.messageList.clear()
        owner.sportsAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        owner.messagesListener?.remove()
        owner.refreshListener?.remove()
        val calendar = Calendar.getInstance()
        var startDate = DateUtils.setFieldsAndGetTime(
            DateUtils.calendarWithFields(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
            Calendar.SECOND, 0, Calendar.MILLISECOND, 0
        )

        val messagesQuery: Query
        if (duration == "weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            startDate = calendar.time
            messagesQuery = owner.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        } else {
            messagesQuery = owner.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        }
        // Stored as refreshListener so the next refresh removes it before registering another.
        owner.refreshListener = messagesQuery
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(MessagesEventListener(owner, 1))

        // The spinner stops at once, not when the first snapshot arrives.
        owner.swipeRefreshLayout.isRefreshing = false
    }

    override fun onComplete(task: Task<DocumentReference>) {
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(owner.requireContext(), owner.topic)
        }
    }
}

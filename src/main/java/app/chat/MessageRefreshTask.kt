/*
 * Rebuilds the chat feed when the user swipes to refresh. The flow clears the fragment's list,
 * drops the active snapshot listeners, and builds a timestamp query from the saved "duration"
 * setting. It then registers a new MessageQueryCallback with flag 0 and stores it so the next
 * refresh can remove it. Separately, when a document is added successfully, the fragment is
 * subscribed to its topic.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.messaging.TopicSubscriber
import app.util.DateUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.Calendar
import java.util.Date

class MessageRefreshTask(private val fragment: ChatFragment) : SwipeRefreshLayout.OnRefreshListener, OnCompleteListener<DocumentReference> {
    
    override fun onRefresh() {
        val sharedPreferences: SharedPreferences = fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        val duration: String? = sharedPreferences.getString("duration", "Daily")
        fragment.messageList.clear()
        fragment.chatAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messagesListener?.remove()
        fragment.refreshListener?.remove()
        val calendar: Calendar = Calendar.getInstance()
        // The start of the default window is built with hour, minute, second and millisecond all
        // set to 0.
        val todayStart: Date = DateUtils.dateWith(DateUtils.calendarWith(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0), Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
        // The comparison is case-sensitive, so only the exact value "weekly" selects seven days;
        // "Daily", the default, or any other value falls back to today.
        val query: Query = if (duration == "weekly") {
            // This moves back from the current moment, so the window is a rolling seven days that
            // keeps the present time of day.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else fragment.messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(todayStart))
        fragment.refreshListener = query.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(MessageQueryCallback(fragment, 0))
        // The spinner is stopped as soon as the listener is registered, without waiting for the
        // first snapshot.
        fragment.swipeRefreshLayout!!.isRefreshing = false
    }
    
    override fun onComplete(task: Task<DocumentReference>) {
        // The topic subscription happens only after a successful add; a failed task does nothing.
        if (task.isSuccessful) TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
    }
    
}

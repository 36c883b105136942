/*
 * Handles swipe-to-refresh and send completion for TravelChatFragment. onRefresh clears
 * messageList and removes both stored registrations. It then listens again, newest first, from the
 * start time chosen by the duration setting, using TravelSnapshotListener's deduplicating branch
 * (kind 0). The new registration goes into refreshListener so a later refresh or onDestroyView can
 * remove it. onComplete is attached to each message write started by sendMessage.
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

class TravelRefreshListener(val fragment: TravelChatFragment) :
    SwipeRefreshLayout.OnRefreshListener,
    OnCompleteListener<DocumentReference> {

    override fun onRefresh() {
        val sharedPrefs = fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        val duration = sharedPrefs.getString("duration", "Daily")

        fragment.messageList.clear()
        // The list is emptied before the new listener registers because that listener's first
        // snapshot reports every matching document as ADDED again.
        fragment.travelAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.messageListener?.remove()
        fragment.refreshListener?.remove()

        val calendar = Calendar.getInstance()
        val todayStart = DateUtils.timeWithFields(DateUtils.calendarWithFields(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0), Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
        // Only the exact value "weekly" selects the seven-day window; any other stored value,
        // including the "Daily" default, uses todayStart.
        val query = if (duration == "weekly") {
            // Subtracts seven days from now and keeps the time of day, so 09:00 on the 20th
            // becomes 09:00 on the 13th.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startDate = calendar.time
            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        } else {
            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(todayStart))
        }

        fragment.refreshListener = query.orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(TravelSnapshotListener(fragment, 0))

        // The refresh indicator stops once the listener is in place, before any data has arrived.
        fragment.swipeRefreshLayout.isRefreshing = false
    }

    override fun onComplete(task: Task<DocumentReference>) {
        // The topic subscription happens only after Firestore confirms the message write.
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

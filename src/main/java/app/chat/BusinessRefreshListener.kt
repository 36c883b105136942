/*
 * Rebuilds the business message list when the user swipes to refresh, and subscribes to the
 * fragment's topic once a message write succeeds. onRefresh empties messageList and removes both
 * stored Firestore registrations. It then registers one new listener on messages at or after the
 * chosen start time, newest first, using the deduplicating branch of BusinessSnapshotListener
 * (kind 1). That registration is kept in refreshRegistration so the next refresh can remove it.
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

class BusinessRefreshListener(val fragment: BusinessFragment) :
    SwipeRefreshLayout.OnRefreshListener,
    OnCompleteListener<DocumentReference> {

    override fun onRefresh() {
        val sharedPrefs = fragment.requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        val duration = sharedPrefs.getString("duration", "Daily")

        fragment.messageList.clear()
        fragment.businessAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.loadRegistration?.remove()
        fragment.refreshRegistration?.remove()

        val calendar = Calendar.getInstance()
        val todayStart = DateUtils.timeWithFields(DateUtils.calendarWithFields(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0), Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
        // Only the exact value "weekly" selects the seven-day window; the "Daily" default and
        // other values use todayStart.
        val query = if (duration == "weekly") {
            // Goes back seven days from the current moment and keeps the time of day: a refresh at
            // 15:30 on the 10th starts the window at 15:30 on the 3rd.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startDate = calendar.time
            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        } else {
            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(todayStart))
        }

        fragment.refreshRegistration = query.orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(BusinessSnapshotListener(fragment, 1))

        // The spinner stops as soon as the listener is registered, not when its first snapshot
        // arrives.
        fragment.swipeRefreshLayout.isRefreshing = false
    }

    override fun onComplete(task: Task<DocumentReference>) {
        // Only a write that succeeded subscribes to the topic; a failed task does nothing here.
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

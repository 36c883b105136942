/*
 * Handles two events for ComedyFragment: the pull-to-refresh gesture, which rebuilds the message
 * list from a new Firestore snapshot listener, and the completion of a message write, which
 * subscribes to the topic when the write succeeded. It keeps no state of its own and reads and
 * replaces the fragment's list, adapter, registrations and collection reference directly.
 */
package app.chat

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.messaging.TopicSubscriber
import com.google.firebase.Timestamp
import app.util.DateUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import java.util.Calendar

class FeedRefreshHandler(private val fragment: ComedyFragment) : SwipeRefreshLayout.OnRefreshListener,
    OnCompleteListener<DocumentReference> {

    /**
     * The window preference is read afresh, so a change made since the view was created applies;
     * only "weekly" gives the seven-day start.
     */
    override fun onRefresh() {
        val sharedPref = fragment.requireContext().getSharedPreferences(
            "MessageSettings",
            Context.MODE_PRIVATE
        )
        val duration = sharedPref.getString("duration", "Daily")
        fragment.messageList.clear()
        fragment.comedyAdapter.notifyDataSetChanged()
        // Earlier listeners are removed first, so none keeps adding to the list.
        fragment.loadRegistration?.remove()
        fragment.refreshRegistration?.remove()

        // Weekly reads from seven days ago, otherwise from the start of today
        val calendar = Calendar.getInstance()
        val startDate = DateUtils.dateWith(
            DateUtils.calendarWith(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
            Calendar.SECOND, 0, Calendar.MILLISECOND, 0
        )

        // The new registration replaces the field, which keeps it reachable by the next refresh
        // and by onDestroyView; mode 1 makes the listener skip messages already in the list.
        fragment.refreshRegistration = if (duration == "weekly") {
            // calendar still holds the current time, so this start keeps the current time of day,
            // seven days back.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startTimestamp = calendar.time

            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", 
                    Timestamp(startTimestamp),

                )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(MessageSnapshotListener(fragment, 1))
        } else {
            fragment.messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", 
                    Timestamp(startDate),

                )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(MessageSnapshotListener(fragment, 1))
        }

        // Stops the spinner as soon as the listener is attached, without waiting for data.
        fragment.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Called once per write; a failed write leaves the subscription untouched.
     */
    override fun onComplete(task: Task<DocumentReference>) {
        if (task.isSuccessful) {
            TopicSubscriber.subscribe(fragment.requireContext(), fragment.topic)
        }
    }
}

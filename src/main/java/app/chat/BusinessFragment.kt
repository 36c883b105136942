/*
 * Shows one topic's chat messages from Firestore in a list, lets the signed-in user post new ones,
 * and reloads the list on a pull-to-refresh gesture. onCreate resolves the topic and the user,
 * then builds the topic's messages collection reference. onCreateView reads the stored time
 * window, attaches a snapshot listener for messages since that window's start, and wires up the
 * refresh and send handlers. Incoming snapshots go to BusinessSnapshotListener, which is built
 * with this fragment and mode 0 for the first load or mode 1 after a refresh. Both listener
 * registrations are kept as fields so that the refresh gesture and onDestroyView can detach them.
 */
package app.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pager.MentionAdapter
import app.poll.MentionHighlightWatcher
import app.profanity.ProfanityFilter
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.Timestamp
import app.util.DateUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message

class BusinessFragment : Fragment() {

    /**
     * Taken from the "topic" argument; it names the document under "topics" whose "messages"
     * subcollection is read and written.
     */
    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var businessAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout


    lateinit var sendButton: Button
    lateinit var firebaseUser: FirebaseUser
    lateinit var profanityFilter: ProfanityFilter

    lateinit var messagesCollection: CollectionReference
    /**
     * Registration of the listener attached in onCreateView; the refresh handler and onDestroyView
     * remove it so it stops delivering snapshots.
     */
    var loadRegistration: ListenerRegistration? = null
    /**
     * Registration of the listener attached by the most recent refresh; each refresh removes the
     * previous one before replacing it.
     */
    var refreshRegistration: ListenerRegistration? = null


    /**
     * Minimum gap between two sends, compared against lastUpdateTime in the send button handler.
     */
    val refreshTimeoutMillis = 3000L // 3 seconds

    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView

    /**
     * Wall-clock time in milliseconds of the last accepted send; starting at 0 means the first
     * send is never delayed, because the elapsed time is then the whole epoch time.
     */
    var lastUpdateTime: Long = 0
    /**
     * Backing list for the screen; it is cleared on refresh and checked by updateEmptyState.
     */
    lateinit var messageList : ArrayList<Message>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be present: if they are null, topic stays uninitialized and building
        // messagesCollection below throws UninitializedPropertyAccessException.
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Requires a signed-in user; with none, the !! throws NullPointerException and the
        // fragment cannot be created.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        // The reference is fixed at creation, so every query and write in this fragment targets
        // the same topic.
        messagesCollection = FirebaseFirestore.getInstance().collection("topics").document(topic).collection("messages")

        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_business, container, false)
        messageRecyclerView = view.findViewById(R.id.messageRecyclerView)
        messageInput = view.findViewById(R.id.messageInput)
        sendButton = view.findViewById(R.id.b5)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        placeholderText = view.findViewById(R.id.placeholderText) // Get the placeholder TextView

        // Add @ mention highlight watcher
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        // Get the message time window from preferences, default to daily
        val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Only the exact value "weekly" selects the seven-day window; any other stored value, or
        // none, falls to the start-of-today window.
        duration = sharedPref.getString("duration", "daily").toString()


        messageList = ArrayList()
        businessAdapter = MentionAdapter(0,currentUsername, messageList)
        messageRecyclerView.layoutManager = LinearLayoutManager(context)
        messageRecyclerView.adapter = businessAdapter

        // Start with initial load: weekly reads from seven days ago, otherwise from the start of today
        val calendar = Calendar.getInstance()
        // Built from a calendar whose hour, minute, second and millisecond are all set to zero;
        // only the non-weekly branch uses it.
        val startDate = DateUtils.dateWith(
            DateUtils.calendarWith(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
            Calendar.SECOND, 0, Calendar.MILLISECOND, 0
        )


        if (duration== "weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startTimestamp = calendar.time

            // Descending timestamp order returns the newest messages first; the listener fires
            // once with the current results and again on each later change until it is removed.
            loadRegistration = messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startTimestamp)  )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(BusinessSnapshotListener(this,0))
        }else{
            loadRegistration = messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate)  )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(BusinessSnapshotListener(this,0))
        }

        // Reloads from scratch: empties the list, detaches both listeners and attaches a fresh one
        // in mode 1 over the same kind of time window.
        swipeRefreshLayout.setOnRefreshListener {
            val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
            // Re-read on every refresh so that a window changed in settings takes effect without
            // recreating the view; this local value shadows the duration field, which keeps its
            // onCreateView value.
            val duration = sharedPref.getString("duration", "Daily")
            messageList.clear()
            // Notifying right after clearing keeps the RecyclerView from showing rows that are no
            // longer in the list while it waits for new snapshots.
            businessAdapter.notifyDataSetChanged()
            // Earlier listeners are removed first, so none keeps adding to the list.
            loadRegistration?.remove()
            refreshRegistration?.remove()
            // Use same logic for adding snapshot listener
            val calendar = Calendar.getInstance()
            val startDate = DateUtils.dateWith(
                DateUtils.calendarWith(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
                Calendar.SECOND, 0, Calendar.MILLISECOND, 0
            )

            if (duration == "weekly") {
                calendar.add(Calendar.DAY_OF_YEAR, -7)
                val startTimestamp = calendar.time

                refreshRegistration = messagesCollection
                    .whereGreaterThanOrEqualTo("timestamp", Timestamp(startTimestamp)  )
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .addSnapshotListener(BusinessSnapshotListener(this,1))
            } else {
                refreshRegistration = messagesCollection
                    .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate)  )
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .addSnapshotListener(BusinessSnapshotListener(this,1))
            }

            // The spinner is stopped as soon as the listener is attached, not when its first
            // snapshot arrives.
            swipeRefreshLayout.isRefreshing = false
        }

        // The cooldown check comes before the empty check, so a tap within 3 seconds shows the
        // wait message even with blank input, while a blank tap after the cooldown does nothing
        // and does not restart it.
        sendButton.setOnClickListener {
            val message = messageInput.text.toString().trim()
            val currentTime = System.currentTimeMillis()

            // Example: a send 1200 ms after the last one leaves 1800 ms, rounded up to "2 s".
            if (currentTime - lastUpdateTime < refreshTimeoutMillis) {
                val remainingTime = (refreshTimeoutMillis - (currentTime - lastUpdateTime) + 999) / 1000
                Toast.makeText(
                    requireContext(),
                    "Please wait $remainingTime s before sending another message.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (message.isNotEmpty()) {
                    sendMessage(message)
                    // The time is recorded when the write starts, not when it succeeds, so a
                    // failed write still starts the cooldown.
                    lastUpdateTime = currentTime
                }
            }
        }

        return view
    }
    fun sendMessage(text:String){
        val timestamp = FieldValue.serverTimestamp()
        val message = Message(text, timestamp,currentUsername,firebaseUser.uid)

        // sendMessage itself does not touch messageList; the new document appears once an active
        // snapshot listener whose query it matches reports it, and completion is handed to
        // BusinessRefreshListener with this fragment.
        messagesCollection.add(message)
            .addOnCompleteListener(BusinessRefreshListener(this))
            .addOnSuccessListener { _ ->}
            .addOnFailureListener { e -> }
    }




    /**
     * Targets the last index of the adapter's messages; for example, 12 messages scroll to
     * position 11.
     */
    fun scrollToBottom() {
        messageRecyclerView.scrollToPosition(businessAdapter.messages.size - 1)
    }

    /**
     * Shows the placeholder instead of the list while messageList has no entries, and the list
     * otherwise; only the two visibilities change.
     */
    fun updateEmptyState() {
        if (messageList.isEmpty()) {
            placeholderText.visibility = View.VISIBLE
            messageRecyclerView.visibility = View.GONE
        } else {
            placeholderText.visibility = View.GONE
            messageRecyclerView.visibility = View.VISIBLE
        }
    }


    /**
     * Detaches both listeners when the view goes away, so snapshots stop arriving for the
     * destroyed views; the next onCreateView attaches a new load listener.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loadRegistration?.remove()
        refreshRegistration?.remove()
    }
}

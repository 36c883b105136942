/*
 * Shows one topic's chat messages from Firestore, lets the signed-in user post new ones, and
 * reloads on pull-to-refresh, following the same flow as BusinessFragment but with its own layout
 * IDs and helper classes. onCreateView reads the stored time window and attaches
 * MessageSnapshotListener in mode 0, which appends each batch through comedyAdapter and then calls
 * scrollToBottom and updateEmptyState. One FeedRefreshHandler instance handles the refresh gesture
 * by clearing the list and re-attaching the listener in mode 1, and a new instance receives each
 * send's completion. The listener and the handler work directly on this fragment's public fields,
 * so those fields must be set before either runs.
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

class ComedyFragment : Fragment() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var comedyAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout


    lateinit var sendButton: Button
    lateinit var firebaseUser: FirebaseUser
    lateinit var profanityFilter: ProfanityFilter

    lateinit var messagesCollection: CollectionReference
    /**
     * Set here and removed by FeedRefreshHandler.onRefresh and by onDestroyView.
     */
    var loadRegistration: ListenerRegistration? = null
    /**
     * Assigned only by FeedRefreshHandler, which replaces it on each refresh.
     */
    var refreshRegistration: ListenerRegistration? = null

    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView

    /**
     * Epoch milliseconds of the last accepted send; the initial 0 lets the first send pass the
     * cooldown.
     */
    var lastUpdateTime: Long = 0
    /**
     * Read by MessageSnapshotListener's refresh mode to skip messages already shown, and cleared
     * by FeedRefreshHandler.
     */
    lateinit var messageList : ArrayList<Message>

    val refreshTimeoutMillis = 3000L // 3 seconds


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, topic stays uninitialized and the collection lookup below throws
        // UninitializedPropertyAccessException.
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Needs a signed-in user, or the !! throws; the uid is stamped on every message sent.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        messagesCollection = FirebaseFirestore.getInstance().collection("topics").document(topic).collection("messages")

        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_comedy, container, false)
        messageRecyclerView = view.findViewById(R.id.messageRecyclerView2)
        messageInput = view.findViewById(R.id.messageInput2)
        sendButton = view.findViewById(R.id.b6)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout2)
        placeholderText = view.findViewById(R.id.placeholderText2) // Get the placeholder TextView

        // Add @ mention highlight watcher
        messageInput.addTextChangedListener(MentionHighlightWatcher())
        // Get the message time window from preferences, default to daily
        val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Read once per view, while the refresh handler reads the preference again for itself;
        // only "weekly" selects the seven-day window.
        duration = sharedPref.getString("duration", "daily").toString()

        messageList = ArrayList()
        // MessageSnapshotListener appends through comedyAdapter, so the adapter must exist before
        // the listener below is attached.
        comedyAdapter = MentionAdapter(1,currentUsername, messageList)
        messageRecyclerView.layoutManager = LinearLayoutManager(context)
        messageRecyclerView.adapter = comedyAdapter




        // Start with initial load: weekly reads from seven days ago, otherwise from the start of today
        val calendar = Calendar.getInstance()
        val startDate = DateUtils.dateWith(
            DateUtils.calendarWith(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
            Calendar.SECOND, 0, Calendar.MILLISECOND, 0
        )


        if (duration== "weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startTimestamp = calendar.time

            // The query returns the newest messages first; MessageSnapshotListener reverses each
            // batch so the list runs from oldest to newest.
            loadRegistration = messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startTimestamp)  )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(MessageSnapshotListener(this,0))
        }else{
            loadRegistration = messagesCollection
                .whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate)  )
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(MessageSnapshotListener(this,0))
        }

        // One handler instance serves every refresh, and it works directly on this fragment's
        // fields.
        swipeRefreshLayout.setOnRefreshListener(FeedRefreshHandler(this ))

        // Cooldown is checked before emptiness, so a blank tap during the cooldown still shows the
        // toast, and a blank tap after it neither sends nor restarts the timer.
        sendButton.setOnClickListener {
            val message = messageInput.text.toString().trim()
            val currentTime = System.currentTimeMillis()

            // Example: 500 ms after the last send, 2500 ms remain, rounded up to "3 s".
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
                    // Recorded when the write starts, whatever its outcome.
                    lastUpdateTime = currentTime
                }
            }
        }

        return view
    }
    fun sendMessage(text: String) {
        val timestamp = FieldValue.serverTimestamp()
        val message = Message(text, timestamp,currentUsername,firebaseUser.uid)
        // On a successful write, FeedRefreshHandler.onComplete subscribes to the topic through
        // TopicSubscriber; the list itself changes only when the snapshot listener reports the new
        // document.
        messagesCollection.add(message)
            .addOnCompleteListener(FeedRefreshHandler(this))
            .addOnSuccessListener { _ ->}
            .addOnFailureListener { e -> }
    }



    /**
     * Targets the adapter's last index, where the newest message sits after each oldest-first
     * append; for example, 8 messages scroll to position 7.
     */
    fun scrollToBottom() {
        messageRecyclerView.scrollToPosition(comedyAdapter.messages.size - 1)
    }

    /**
     * Swaps between the placeholder and the list depending on whether messageList is empty.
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
     * Removing both registrations stops MessageSnapshotListener from reaching the adapter and
     * views after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loadRegistration?.remove()
        refreshRegistration?.remove()
    }
}

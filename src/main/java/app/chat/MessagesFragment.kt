/*
 * Shows and sends chat messages for one topic, stored in Firestore under topics/{topic}/messages.
 * onCreate resolves the topic, the user and the collection. onCreateView builds the list and opens
 * a live query limited to today or to the last seven days; SnapshotHandler appends each snapshot
 * to the adapter, scrolls to the end and toggles the empty placeholder. RefreshListener works
 * directly on this fragment's public fields: on swipe it clears messageList, removes both listener
 * registrations and opens a new query, and after each successful send it calls
 * TopicSubscriber.subscribe for the topic. onDestroyView removes both registrations.
 */
package app.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pager.MentionAdapter
import app.poll.MentionHighlightWatcher
import app.profanity.ProfanityFilter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import java.util.ArrayList
import java.util.Calendar

class MessagesFragment : Fragment() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var sendButton: Button
    lateinit var firestore: FirebaseFirestore
    lateinit var firebaseUser: FirebaseUser
    lateinit var profanityFilter: ProfanityFilter
    lateinit var messagesCollection: CollectionReference
    /**
     * Registration of the query opened in onCreateView; it is removed on swipe refresh and in
     * onDestroyView.
     */
    var messagesSubscription: ListenerRegistration? = null
    /**
     * Registration of the query that RefreshListener opens on each swipe. It is kept apart from
     * the first, so each can be removed on its own.
     */
    var messagesListener: ListenerRegistration? = null
    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView
    /**
     * Backing list handed to the adapter. RefreshListener clears it, mode 0 snapshots check it for
     * duplicates, and updatePlaceholder reads whether it is empty.
     */
    lateinit var messageList: ArrayList<Message>
    val refreshDelay = 3000L
    var lastUpdate = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The topic must come in the arguments. Without a Bundle it stays uninitialised, and
            // building the collection path below throws; a missing key becomes an empty string.
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        firestore = FirebaseFirestore.getInstance()
        // Requires a signed-in user; with none, the non-null assertion throws.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        messagesCollection = firestore.collection("topics").document(topic).collection("messages")
        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        messageRecyclerView = view.findViewById(R.id.recycler_view)
        messageInput = view.findViewById(R.id.input_message)
        sendButton = view.findViewById(R.id.send_button)
        swipeRefreshLayout = view.findViewById(R.id.pop_msg_swipe_layout)
        placeholderText = view.findViewById(R.id.placeholder_text)

        // Add the MentionHighlightWatcher to the messageInput
        messageInput.addTextChangedListener(MentionHighlightWatcher())

// Retrieve the duration from SharedPreferences
        val sharedPreferences = requireContext().getSharedPreferences("MessageSettings", android.content.Context.MODE_PRIVATE)
        // Only the exact value "weekly" widens the query. Any other stored value, including this
        // default, selects the daily window.
        duration = sharedPreferences.getString("duration", "daily").toString() // Default to "daily"

        messageList = arrayListOf()
        messageAdapter = MentionAdapter(5, currentUsername, messageList)
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context))
        messageRecyclerView.setAdapter(messageAdapter)

// Get the current time in the default timezone
        val calendar = Calendar.getInstance()

// Start of today (12:00 AM), used for daily
        val timeInterval = Calendar.getInstance().run {
            // For daily, we want the start of today (12:00 AM)
            set(Calendar.HOUR_OF_DAY, 0)   // Set the hour to 0 (12 AM)
            set(Calendar.MINUTE, 0)       // Set the minutes to 0
            set(Calendar.SECOND, 0)       // Set the seconds to 0
            set(Calendar.MILLISECOND, 0)  // Set the milliseconds to 0
            // Midnight at the start of today in the device's time zone, for example 00:00 today
            // when it is 15:30.
            time
        }

// Use the timeInterval for querying messages
        messagesSubscription = if (duration == "weekly") {
            // Calculate the date 7 days ago
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Set calendar to 7 days ago
            // The bound is seven days back from now, not from midnight: at 15:30 on a Wednesday it
            // is 15:30 the previous Wednesday. Results come newest first and go to SnapshotHandler
            // in mode 1, which appends every added document without checking for duplicates.
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            // For daily messages, use the timeInterval (start of today 12:00 AM)
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(timeInterval))
        }
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(SnapshotHandler(this, 1))


        // Set up listeners
        swipeRefreshLayout.setOnRefreshListener(RefreshListener(this))
        sendButton.setOnClickListener {
            val text = messageInput.text.toString().trim()
            // Blank input is ignored; a sent text leaves the field empty for the next one.
            if (text.isNotEmpty()) {
                // The trimmed text is what gets stored, so leading and trailing spaces never reach
                // the message.
                sendMessage(text)
                messageInput.text.clear()
            }
        }

        return view
    }


    fun sendMessage(text: String) {
        // Firestore replaces this placeholder with the server's time on write, so the timestamp
        // filter and ordering do not depend on the device clock.
        val timestamp = FieldValue.serverTimestamp()

        val uid = firebaseUser.uid

        val message = Message(text, timestamp, currentUsername, uid)

        // On completion, RefreshListener calls TopicSubscriber.subscribe for this topic only if
        // the write succeeded. Success and failure also go to DispatchHandler, with separate
        // arguments.
        messagesCollection.add(message)
            .addOnCompleteListener(RefreshListener(this))
            .addOnSuccessListener(DispatchHandler(19))
            .addOnFailureListener(DispatchHandler(20))
    }

    fun scrollToBottom() {
        // Messages are kept oldest first, so the last index is the newest; with an empty list the
        // position passed is -1.
        messageRecyclerView.scrollToPosition(messageAdapter.messages.size - 1)
    }

    fun updatePlaceholder() {
        // Shows the placeholder instead of the list while messageList has no entries;
        // SnapshotHandler calls this after every snapshot.
        if (messageList.isEmpty()) {
            placeholderText.setVisibility(View.VISIBLE)
            messageRecyclerView.setVisibility(View.GONE)
        } else {
            placeholderText.setVisibility(View.GONE)
            messageRecyclerView.setVisibility(View.VISIBLE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops both live queries, so no snapshot callback touches views of a destroyed layout.
        messagesSubscription?.remove()
        messagesListener?.remove()
    }

}

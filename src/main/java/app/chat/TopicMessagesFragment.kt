/*
 * Shows and sends messages for one topic, stored in Firestore under topics/{topic}/messages, using
 * its own layout and view ids. onCreate resolves the topic, the user and the collection.
 * onCreateView reads the stored duration, opens a newest-first live query starting from today's
 * midnight or from seven days ago, and hands its snapshots to EntertainMessagesCallback in mode 0.
 * Swipe refresh and send completion both go to EntertainRefreshListener, and each send also
 * reports to DispatchHandler. onDestroyView removes both listener registrations.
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

class TopicMessagesFragment : Fragment() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var entertainAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var sendButton: Button
    lateinit var firebaseUser: FirebaseUser
    lateinit var profanityFilter: ProfanityFilter
    lateinit var messagesCollection: CollectionReference
    /**
     * Registration of the query opened in onCreateView; onDestroyView removes it.
     */
    var messagesSubscription: ListenerRegistration? = null
    /**
     * Second registration slot, removed in onDestroyView alongside the first.
     */
    var messagesListener: ListenerRegistration? = null
    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView
    /**
     * Backing list passed to entertainAdapter; updatePlaceholder decides visibility from it.
     */
    lateinit var messageList: ArrayList<Message>
    val refreshDelay = 3000L // 3 seconds delay
    var lastUpdate: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without an arguments Bundle, topic stays uninitialised and building the collection
            // path below throws; a missing key yields an empty string.
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Needs a signed-in user, otherwise the non-null assertion throws.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        // No Firestore field is kept here; this collection reference is the only handle later code
        // uses.
        messagesCollection = FirebaseFirestore.getInstance().collection("topics").document(topic).collection("messages")
        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_entertain_messages, container, false)
        messageRecyclerView = view.findViewById(R.id.entertain_recycler_view)
        messageInput = view.findViewById(R.id.entertain_input)
        sendButton = view.findViewById(R.id.entertain_send_button)
        swipeRefreshLayout = view.findViewById(R.id.popmsg_swipe_entertain_layout)
        placeholderText = view.findViewById(R.id.placeholder_text_entertain) // Initialize the placeholder
        messageInput.addTextChangedListener(MentionHighlightWatcher())


        val sharedPreferences = requireContext().getSharedPreferences("MessageSettings", android.content.Context.MODE_PRIVATE)
        // Any value other than exactly "weekly" falls through to the daily window below.
        duration = sharedPreferences.getString("duration", "daily").toString() // Default to "daily"

        messageList = arrayListOf()
        entertainAdapter = MentionAdapter(3, currentUsername, messageList)
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context))
        messageRecyclerView.setAdapter(entertainAdapter)

// Get the current time in the default timezone
        val calendar = Calendar.getInstance()

// Start of today (12:00 AM), used for daily
        val timeInterval = Calendar.getInstance().run {
            // For daily, we want the start of today (12:00 AM)
            set(Calendar.HOUR_OF_DAY, 0)   // Set the hour to 0 (12 AM)
            set(Calendar.MINUTE, 0)       // Set the minutes to 0
            set(Calendar.SECOND, 0)       // Set the seconds to 0
            set(Calendar.MILLISECOND, 0)  // Set the milliseconds to 0
            // Today's local midnight: at 09:10 this yields 00:00 of the same day.
            time
        }

// Use the timeInterval for querying messages
        messagesSubscription = if (duration == "weekly") {
            // Calculate the date 7 days ago
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Set calendar to 7 days ago
            // The weekly window counts back whole days from the current time: at 09:10 on the 20th
            // the bound is 09:10 on the 13th. The daily window starts at midnight instead.
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            // For daily messages, use the timeInterval (start of today 12:00 AM)
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(timeInterval))
        }
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(EntertainMessagesCallback(this, 0))

        // Set up listeners
        swipeRefreshLayout.setOnRefreshListener(EntertainRefreshListener(this))
        sendButton.setOnClickListener {
            val text = messageInput.text.toString().trim()
            // Blank input is ignored; a sent text leaves the field empty for the next one.
            if (text.isNotEmpty()) {
                // Blank or whitespace-only input sends nothing; the field is cleared only after
                // sendMessage has been called.
                sendMessage(text)
                messageInput.text.clear()
            }
        }

        return view
    }

    fun sendMessage(text: String) {
        // Filled in with the server's time when Firestore writes the document, so the query's
        // timestamp filter and ordering use server time.
        val timestamp = FieldValue.serverTimestamp()
        val uid = firebaseUser.uid
        val message = Message(text, timestamp, currentUsername, uid)

        // add creates a new document with a generated id. Completion goes to
        // EntertainRefreshListener, and success and failure go to DispatchHandler with different
        // arguments.
        messagesCollection.add(message)
            .addOnCompleteListener(EntertainRefreshListener(this))
            .addOnSuccessListener(DispatchHandler(17))
            .addOnFailureListener(DispatchHandler(18))
    }

    fun scrollToBottom() {
        // Position of the last adapter item; it is -1 when the adapter holds no messages.
        messageRecyclerView.scrollToPosition(entertainAdapter.messages.size - 1)
    }

    fun updatePlaceholder() {
        // Placeholder and list never show together: exactly one is visible at a time.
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
        // Removing both registrations ends the live queries, so no callback reaches views released
        // with this layout.
        messagesSubscription?.remove()
        messagesListener?.remove()
    }

}

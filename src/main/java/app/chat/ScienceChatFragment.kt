/*
 * Science-topic chat screen. onCreate reads the topic, the user and the collection, and
 * onCreateView builds the list. Snapshot handling goes to ChatSnapshotListener, registered in mode
 * 0 for the live query. Pull-to-refresh goes to ScienceRefreshListener, which re-queries and
 * registers mode 1. Those classes read and replace scienceAdapter, messageList, the registrations
 * and swipeRefreshLayout directly, so these members must be initialized before either listener
 * runs.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pager.MentionAdapter
import app.poll.MentionHighlightWatcher
import app.profanity.ProfanityFilter
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import java.util.Calendar

//VETENSKAP CHAT

class ScienceChatFragment : Fragment() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var scienceAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var sendButton: Button
    lateinit var firebaseUser: FirebaseUser

    lateinit var profanityFilter: ProfanityFilter
    lateinit var messagesCollection: CollectionReference

    /**
     * Set here for the live query. ScienceRefreshListener removes it before storing its own handle
     * in refreshRegistration.
     */
    var messagesRegistration: ListenerRegistration? = null
    var refreshRegistration: ListenerRegistration? = null // Registration for refresh listener
    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView
    lateinit var messageList: ArrayList<Message> // Track message list

    var lastFetchTime: Long = 0
    val refreshIntervalMs: Long = 3000 // 3 seconds



    /**
     * Arguments must be present: without a bundle, topic stays unassigned and the collection path
     * below cannot be built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Throws if no user is signed in.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        messagesCollection = FirebaseFirestore.getInstance()
            .collection("topics")
            .document(topic)
            .collection("messages")
        profanityFilter = ProfanityFilter()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_science_chat, container, false)
        messageRecyclerView = view.findViewById(R.id.science_recycler)
        messageInput = view.findViewById(R.id.science_input)
        sendButton = view.findViewById(R.id.science_send)
        swipeRefreshLayout = view.findViewById(R.id.science_swipe)
        placeholderText = view.findViewById(R.id.science_placeholder)

        // Attach watcher to EditText
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        // Load selected duration
        val sharedPreferences = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Only the exact value "weekly" selects the seven-day window. An unset preference becomes
        // "daily".
        duration = sharedPreferences.getString("duration", "daily").toString()

        // Setup RecyclerView and Adapter
        messageList = ArrayList()
        // messageList is the list handed to the adapter and the one that the refresh path of
        // ChatSnapshotListener searches for duplicates.
        scienceAdapter = MentionAdapter(7, currentUsername, messageList)
        val context = requireContext()
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        messageRecyclerView.setAdapter(scienceAdapter)

        // Query Firestore for messages based on selected duration
        val today = Calendar.getInstance()
        // HOUR_OF_DAY and MINUTE are zeroed first; the apply below zeroes SECOND and
        // MILLISECOND on the same instance.
        val startOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
        val timeToCompare = startOfDay.apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        val msgQuery = if (duration == "weekly") {
            today.add(Calendar.DAY_OF_YEAR, -7) // Last 7 days for weekly duration
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(today.time))
        } else {
            // Default case (daily), show messages from today
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(timeToCompare!!))
        }

        // Mode 0 appends every ADDED document without a duplicate check. The first event delivers
        // all messages matching the cutoff.
        messagesRegistration = msgQuery.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(ChatSnapshotListener(this, 0))

        // Pull-to-refresh functionality
        swipeRefreshLayout.setOnRefreshListener(ScienceRefreshListener(this))

        // Send message on button click
        sendButton.setOnClickListener {
            val text = messageInput.text.toString().trim()
            // Blank input is ignored; a sent text leaves the field empty for the next one.
            if (text.isNotEmpty()) {
                sendMessage(text)
                messageInput.text.clear()
            }
        }

        return view
    }


    fun sendMessage(messageText: String) {
        // The server fills this sentinel at commit time, so messages sort by server time.
        val timestamp = FieldValue.serverTimestamp()

        val user = firebaseUser

        val senderId = user.uid
        val message = Message(messageText, timestamp, currentUsername, senderId)

        val messagesRef = messagesCollection
        // Three listeners sit on the same write task. On completion, ScienceRefreshListener
        // subscribes to the topic only if the write succeeded. DispatchHandler receives the
        // success result and the failure result with different codes.
        messagesRef.add(message)
            .addOnCompleteListener(ScienceRefreshListener(this))
            .addOnSuccessListener(DispatchHandler(25))
            .addOnFailureListener(DispatchHandler(26))
    }

    /**
     * ChatSnapshotListener calls this after every snapshot it handles.
     */
    fun updatePlaceholder() {
        if (messageList.isEmpty()) {
            placeholderText.visibility = View.VISIBLE
            messageRecyclerView.visibility = View.GONE
        } else {
            placeholderText.visibility = View.GONE
            messageRecyclerView.visibility = View.VISIBLE
        }
    }

    fun scrollToBottom() {
        // Passes -1 when the adapter list is empty.
        messageRecyclerView.scrollToPosition(scienceAdapter.messages.size - 1)
    }


    /**
     * Removes whichever registrations exist. After a pull, ScienceRefreshListener has already
     * removed the live listener and set a refresh listener.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        messagesRegistration?.remove()
        refreshRegistration?.remove() // Remove refresh listener
    }

}

/*
 * Shows a topic's travel chat: Firestore messages from a start time chosen by the duration
 * setting, a text field with mention highlighting, a send button and swipe-to-refresh. onCreate
 * resolves the topic and user and points messagesCollection at the topic's messages subcollection.
 * onCreateView builds the views and registers a live listener that appends messages through
 * TravelSnapshotListener. TravelRefreshListener replaces that listener on swipe and subscribes to
 * the topic after each successful send, working through this fragment's public fields.
 * onDestroyView removes both registrations.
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
import app.util.DateUtils
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class TravelChatFragment : Fragment() {

    lateinit var topic: String
    lateinit var messagesCollection: CollectionReference
    lateinit var travelAdapter: MentionAdapter
    /**
     * Set in onCreateView; a swipe refresh removes it, after which only refreshListener feeds the
     * list.
     */
    var messageListener: ListenerRegistration? = null
    var refreshListener: ListenerRegistration? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var profanityFilter: ProfanityFilter
    lateinit var currentUsername: String
    var lastRefreshTime: Long = 0
    val delayMillis: Long = 3000 // 3 seconds
    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageInput: EditText
    lateinit var sendButton: Button
    lateinit var messageList: ArrayList<Message>
    lateinit var duration: String

    lateinit var placeholderText: TextView

    lateinit var firebaseUser: FirebaseUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing argument value becomes an empty string.
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }

        // The cast requires a signed-in user; with none, it throws and the fragment cannot be
        // created.
        firebaseUser = FirebaseAuth.getInstance().currentUser as FirebaseUser
        messagesCollection = FirebaseFirestore.getInstance()
            .collection("topics")
            .document(topic)
            .collection("messages")

        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_business_chat, container, false)

        messageRecyclerView = view.findViewById(R.id.messageRecyclerView)
        messageInput = view.findViewById(R.id.messageInput)
        sendButton = view.findViewById(R.id.sendButton)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        placeholderText = view.findViewById(R.id.placeholderText)

        // Set your custom TextWatcher for mention highlighting
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        val sharedPreferences =
            requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)

        // getString may return null, which toString turns into the text "null"; any value other
        // than "weekly" selects the start-of-day window below.
        duration = sharedPreferences.getString("duration", "daily").toString()

        messageList = ArrayList()
        travelAdapter = MentionAdapter(
            11,
            currentUsername,
            messageList,
        )

        messageRecyclerView.layoutManager = LinearLayoutManager(context)
        messageRecyclerView.adapter = travelAdapter

        val calendar = Calendar.getInstance()
        val endDate: Date = DateUtils.timeWithFields(DateUtils.calendarWithFields(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0), Calendar.SECOND, 0, Calendar.MILLISECOND, 0)

        val query = if (duration == "weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val startDate = calendar.time
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        } else {
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(endDate))
        }

        // kind 1 selects the TravelSnapshotListener branch that appends every added document
        // without checking messageList.
        messageListener = query.orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(TravelSnapshotListener(this, 1))

        // Handle swipe to refresh with a listener
        swipeRefreshLayout.setOnRefreshListener(TravelRefreshListener(this))

        // Send message when clicking the button
        sendButton.setOnClickListener { v ->
            val message = messageInput.text.toString().trim()
            // Input is trimmed first, so whitespace-only text is never sent; the field is cleared
            // right after the write starts, not after it completes.
            if (message.isNotEmpty()) {
                sendMessage(message)
                messageInput.text.clear()
            }
        }

        return view
    }

    // Send message to Firestore
    fun sendMessage(messageText: String) {
        // The server fills in this placeholder when it applies the write, so ordering follows
        // server time, not the device clock.
        val timestamp = FieldValue.serverTimestamp()
        val userUid = firebaseUser.uid
        val message = Message(
            messageText,
            timestamp,
            currentUsername,
            userUid
        )

        // The new message reaches the screen through the snapshot listener, not from here; this
        // chain only reacts to the outcome of the write, and the completion handler subscribes to
        // the topic on success.
        messagesCollection.add(message)
            .addOnCompleteListener(TravelRefreshListener(this))
            .addOnSuccessListener(DispatchHandler(3))
            .addOnFailureListener(DispatchHandler(4))
    }

    // Scroll to the bottom of the RecyclerView
    fun scrollToBottom() {
        // Targets the last index of the adapter's list, where the newest message is appended.
        messageRecyclerView.scrollToPosition(travelAdapter.messages.size - 1)
    }

    // Update the placeholder visibility based on message list
    fun updatePlaceholder() {
        // Visibility depends on messageList, the list handed to the adapter in onCreateView.
        if (messageList.isEmpty()) {
            placeholderText.visibility = View.VISIBLE
            messageRecyclerView.visibility = View.GONE
        } else {
            placeholderText.visibility = View.GONE
            messageRecyclerView.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing both registrations stops snapshot callbacks from reaching views that no longer
        // exist.
        messageListener?.remove()
        refreshListener?.remove()
    }
}

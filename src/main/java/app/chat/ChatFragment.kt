/*
 * Shows a live chat for one topic. onCreate resolves the signed-in user and the topic's messages
 * subcollection in Firestore. onCreateView builds the list, input and buttons, and starts a
 * snapshot listener over a time window chosen by the stored duration setting. Fields and methods
 * are public, and listener objects are handed this, so they can read that state and call back into
 * it. Views and messageList exist only after onCreateView, and the listener registrations are
 * released in onDestroyView.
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
import app.listeners.ScreenClickListener
import app.poll.MentionHighlightWatcher
import app.profanity.ProfanityFilter
import app.util.DateUtils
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
import java.util.Calendar

class ChatFragment : Fragment() {
    lateinit var topic: String
    lateinit var firebaseUser: FirebaseUser
    lateinit var messagesCollection: CollectionReference
    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageInput: EditText
    lateinit var sendButton: Button
    lateinit var chatAdapter: MentionAdapter
    lateinit var currentUsername: String
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Registration for the live message query, kept so onDestroyView can detach it.
     */
    var messagesListener: ListenerRegistration? = null
    /**
     * Second registration slot, removed alongside messagesListener in onDestroyView; nothing in
     * this class assigns it.
     */
    var refreshListener: ListenerRegistration? = null
    val refreshIntervalMillis: Long = 3000
    var lastRefreshTime: Long = 0
    lateinit var profanityFilter: ProfanityFilter
    lateinit var messageList: ArrayList<Message>
    lateinit var duration: String

    lateinit var placeholderText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires an arguments bundle: without one, the lateinit topic is never set and the
        // collection lookup below throws. A missing key falls back to an empty string rather than
        // null.
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }

        val auth = FirebaseAuth.getInstance()
        // Requires a signed-in user; with none, the !! throws NullPointerException and the
        // fragment cannot be created.
        firebaseUser = auth.currentUser!!

        val firestore = FirebaseFirestore.getInstance()
        val topicRef = firestore.collection("topics").document(topic)
        // Messages live under topics/<topic>/messages, so each topic has its own message stream.
        messagesCollection = topicRef.collection("messages")

        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.actar_chat, container, false)

        // Find views
        messageRecyclerView = rootView.findViewById(R.id.messageRecyclerView)
        messageInput = rootView.findViewById(R.id.messageInput)
        sendButton = rootView.findViewById(R.id.sendButton)
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh)
        placeholderText = rootView.findViewById(R.id.placeholderText)

        messageInput.addTextChangedListener(MentionHighlightWatcher())

        val sharedPreferences = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Read each time the view is created, so a changed setting applies the next time the view
        // is built. Only the exact value weekly selects the seven-day window, and any other value
        // takes the default branch.
        duration = sharedPreferences.getString("duration", "daily").toString()

        // Setup RecyclerView
        messageList = ArrayList()
        chatAdapter = MentionAdapter(
            8, currentUsername, messageList
        )
        val context = requireContext()
        messageRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        messageRecyclerView.adapter = chatAdapter

        val calendar = Calendar.getInstance()
        // Default start comes from DateUtils with the hour, minute, second and millisecond fields
        // set to zero; the weekly branch replaces it.
        var startDate = DateUtils.setFieldsAndGetTime(
            DateUtils.calendarWithFields(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0),
            Calendar.SECOND, 0, Calendar.MILLISECOND, 0
        )
        val messagesQuery = if (duration == "weekly") {
            // The weekly window counts back from the current moment, not from a zeroed time: at
            // 15:30 it starts at 15:30 seven days earlier.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            startDate = calendar.time
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        } else {
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(startDate))
        }

        // The range filter and the ordering both use timestamp, as Firestore requires when a range
        // filter is combined with orderBy. Results come newest first.
        messagesListener = messagesQuery
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener(MessageQueryCallback(this, 1))

        // Setup SwipeRefresh
        swipeRefreshLayout.setOnRefreshListener(MessageRefreshTask(this))

        // Setup Send Button
        sendButton.setOnClickListener(ScreenClickListener(this, 13))

        return rootView
    }

    fun scrollToBottom() {
        // Targets the last index of the adapter's messages list.
        messageRecyclerView.scrollToPosition(chatAdapter.messages.size - 1)
    }

    fun updatePlaceholder() {
        // The placeholder and the list are shown one at a time: an empty messageList shows only
        // the placeholder.
        placeholderText.visibility = if (messageList.isEmpty()) View.VISIBLE else View.GONE
        messageRecyclerView.visibility = if (messageList.isEmpty()) View.GONE else View.VISIBLE
    }

    fun sendMessage(text: String) {
        // Sentinel that Firestore replaces with the server's commit time, so ordering by timestamp
        // does not depend on the sender's device clock.
        val serverTimestamp = FieldValue.serverTimestamp()
        val message = Message(
            text,
            serverTimestamp,
            currentUsername,
            firebaseUser.uid
        )
        // add stores the message under a generated document id. DispatchHandler's onSuccess and
        // onFailure have empty bodies, so of the three listeners only the completion listener can
        // act on the result.
        messagesCollection.add(message)
            .addOnCompleteListener(MessageRefreshTask(this))
            .addOnSuccessListener(DispatchHandler(27))
            .addOnFailureListener(DispatchHandler(28))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing both registrations stops snapshot callbacks once the views they update are
        // gone; ?. skips a registration that was never set.
        messagesListener?.remove()
        refreshListener?.remove()
    }
}

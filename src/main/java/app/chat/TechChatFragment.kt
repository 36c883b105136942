/*
 * Shows a topic's chat in a vertical list and posts messages, the same flow as the sports chat,
 * but hands its Firestore callbacks to other classes. The initial query's snapshots go to
 * MessageLoadCallback in mode 0. Pull-to-refresh and send completion go to TopicRefreshHandler,
 * which re-queries the collection and, after a successful send, subscribes the device to the
 * topic. Those classes read and replace this fragment's fields directly, so the fields are public.
 */
package app.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pager.MentionAdapter
import app.poll.MentionHighlightWatcher
import app.util.DateUtils
import app.profanity.ProfanityFilter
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

class TechChatFragment : Fragment() {
    /**
     * These public fields are read by MessageLoadCallback and TopicRefreshHandler, and
     * refreshListener is reassigned by TopicRefreshHandler.
     */
    lateinit var topic: String
    lateinit var currentUsername: String
    lateinit var duration: String

    lateinit var messageRecyclerView: RecyclerView
    lateinit var messageInput: EditText
   lateinit var sendButton: android.widget.Button
   lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var placeholderText: TextView
    lateinit var techAdapter: MentionAdapter
    lateinit var messageList: ArrayList<Message>

    lateinit var firebaseUser: FirebaseUser
    lateinit var messagesCollection: CollectionReference
    lateinit var profanityFilter: ProfanityFilter
    private val timeoutMillis = 3000L
    /**
     * TopicRefreshHandler removes both registrations before it attaches a new one; onDestroyView
     * removes both again.
     */
    var refreshListener: ListenerRegistration? = null
      var messagesListener: ListenerRegistration? = null
     var lastSyncTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        val auth = FirebaseAuth.getInstance()
        // The non-null assertion throws when currentUser is null.
        firebaseUser = auth.currentUser!!
        val db = FirebaseFirestore.getInstance()
        messagesCollection = db.collection("topics").document(topic).collection("messages")
        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tech_chat, container, false)
        messageRecyclerView = view.findViewById(R.id.messageRecyclerViewTech)
        messageInput = view.findViewById(R.id.messageEditTextTech)
        sendButton = view.findViewById(R.id.sendButtonTech)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutTech)
        placeholderText = view.findViewById(R.id.noteTech) // TextView for the note

        // Add the TextWatcher for mention highlighting
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)

        duration = sharedPref.getString("duration", "daily").toString()

        messageList = ArrayList()
        // messageList is new for every view, so a recreated view waits for the listener to refill
        // it.
        techAdapter = MentionAdapter(10, currentUsername, messageList)
        val context = requireContext()

        // Set up RecyclerView with the selected adapter (vertical list)
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        messageRecyclerView.adapter = techAdapter

        val calendar = Calendar.getInstance()
        // Set the timestamp for the start of the day
        val startTime = DateUtils.getTimeRange(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0)
        val endTime = DateUtils.adjustTimeRange(startTime, Calendar.SECOND, 0, Calendar.MILLISECOND, 0)

        // Only the exact string "weekly" picks the window of seven days back from now. Any other
        // value, including the "daily" default, uses endTime as the inclusive lower bound, and the
        // !! throws if that is null.
        val query: Query = if (duration=="weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Subtract 7 days
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(endTime!!))
        }

        // Load messages when the view is created
        messagesListener = query.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(MessageLoadCallback(this, 0))

        // The handler clears the list and queries again with mode 1, which skips messages already
        // present, and it stops the spinner at once rather than on the first snapshot.
        swipeRefreshLayout.setOnRefreshListener(TopicRefreshHandler(this))

        sendButton.setOnClickListener { onSendButtonClicked() }

        return view
    }
    override fun onDestroyView() { super.onDestroyView()
        messagesListener?.remove()
        refreshListener?.remove()
    }
    fun scrollToBottom() {
        // This scrolls to the last index, size − 1, so with 5 messages it goes to position 4.
        messageRecyclerView.scrollToPosition(techAdapter.messages.size - 1)
    }

    private fun onSendButtonClicked() {
        // Whitespace-only input trims to empty and sends nothing.
        val messageText = messageInput.text.toString().trim()

        if (messageText.isNotEmpty()) {
            val processedText = messageText

            sendMessage(processedText)
            messageInput.text.clear()
        }
    }

    private fun sendMessage(text: String) {
        // The server fills in this timestamp when it stores the message, and the message reaches
        // the list through the snapshot listener.
        val currentTime = FieldValue.serverTimestamp()
        val senderId = firebaseUser.uid

        // Include senderId (UID) along with other fields
        val message = Message(text, currentTime, currentUsername, senderId)

        // On success the handler subscribes to this fragment's topic; the empty success and
        // failure listeners do nothing.
        messagesCollection.add(message)
            .addOnCompleteListener(TopicRefreshHandler(this))
            .addOnSuccessListener { documentReference ->
            }
            .addOnFailureListener { e ->
            }
    }
    fun updatePlaceholderVisibility() {
        // The placeholder replaces the list whenever messageList is empty, including right after a
        // refresh clears it.
        if (messageList.isEmpty()) {
            placeholderText.visibility = View.VISIBLE
            messageRecyclerView.visibility = View.GONE
        } else {
            placeholderText.visibility = View.GONE
            messageRecyclerView.visibility = View.VISIBLE
        }
    }
}

/*
 * Shows one topic's chat messages in a vertical list, keeps it in step with Firestore through
 * snapshot listeners, and posts what the user types. onCreate fixes the topic, the user and the
 * topics/<topic>/messages collection, and onCreateView must run next, since it builds the views,
 * the list and the adapter before any listener fires. Each listener takes the ADDED documents from
 * a newest-first query, reverses them and appends them to the adapter's list, so the newest
 * message ends up at the bottom. Pull-to-refresh clears the list, removes both listeners and
 * attaches a new one that skips messages already present.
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
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

class SportsChatFragment : Fragment() {

    lateinit var topic: String
    private lateinit var currentUsername: String
    private lateinit var duration: String

    private lateinit var messageRecyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var sendButton: android.widget.Button
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var placeholderText: TextView
    lateinit var sportsAdapter: MentionAdapter
    /**
     * Handed to the adapter in onCreateView; refresh clears it and updatePlaceholderVisibility
     * decides from its emptiness.
     */
    lateinit var messageList: ArrayList<Message>

    private lateinit var firebaseUser: FirebaseUser
    lateinit var messagesCollection: CollectionReference
    private lateinit var profanityFilter: ProfanityFilter
    private val timeoutMillis = 3000L
    /**
     * Both registrations are kept so that refresh and onDestroyView can detach them; only one of
     * them is live after a refresh.
     */
    var refreshListener: ListenerRegistration? = null
    var messagesListener: ListenerRegistration? = null
    private var lastSyncTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments is null, topic stays unset and the collection lookup below throws, so the
        // fragment needs a "topic" argument.
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        val auth = FirebaseAuth.getInstance()
        // The non-null assertion throws here when currentUser is null, so this fragment must only be
        // created when that value is present.
        firebaseUser = auth.currentUser!!
        val db = FirebaseFirestore.getInstance()
        // Every query, send and refresh in this fragment works on this one subcollection of the
        // topic document.
        messagesCollection = db.collection("topics").document(topic).collection("messages")
        profanityFilter = ProfanityFilter()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sports_chat, container, false)
        messageRecyclerView = view.findViewById(R.id.messageRecyclerView)
        messageInput = view.findViewById(R.id.messageEditText)
        sendButton = view.findViewById(R.id.sendButton)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        placeholderText = view.findViewById(R.id.note)
        // Add the TextWatcher for mention highlighting
        messageInput.addTextChangedListener(MentionHighlightWatcher())
        // Get SharedPreferences for MessageSettings
        val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Get the selected duration from SharedPreferences; default to "daily" if not set
        duration = sharedPref.getString("duration", "daily").toString()
        // A new list is made for each view, so a recreated view starts empty and is filled again
        // by the listener below.
        messageList = ArrayList()
        sportsAdapter = MentionAdapter(9, currentUsername, messageList)
        val context = requireContext()
        // Set up RecyclerView with the selected adapter (vertical list)
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        messageRecyclerView.adapter = sportsAdapter
        val calendar = Calendar.getInstance()
        // Set the timestamp for the start of the day
        val startTime = DateUtils.getTimeRange(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0)
        val endTime = DateUtils.adjustTimeRange(startTime, Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
        // Only the exact string "weekly" selects the seven-day window. Calendar.add keeps the time
        // of day, so at 15:30 now the lower bound is 15:30 seven days earlier. Any other stored
        // value falls to the endTime branch.
        val query: Query = if (duration=="weekly") {
            calendar.add(Calendar.DAY_OF_YEAR, -7) // Subtract 7 days
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
        } else {
            // endTime is the inclusive lower bound here. The !! throws if adjustTimeRange returns
            // null.
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(endTime!!))
        }
        // Load messages when the view is created
        messagesListener = query.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(object : EventListener<QuerySnapshot> {
            override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                val snapshot = value
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        // Only added documents
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            newMessages.add(message) // Add all messages from query
                        }
                    }
                    // The query is newest first, so added documents t3, t2, t1 become t1, t2, t3
                    // and are appended in time order.
                    Collections.reverse(newMessages)
                    // Add messages to RecyclerView without clearing existing ones
                    val currentSize = sportsAdapter.messages.size
                    sportsAdapter.messages.addAll(newMessages)
                    // With 4 messages shown and 3 new ones, this inserts at positions 4 to 6. This
                    // path does not check for duplicates.
                    sportsAdapter.notifyItemRangeInserted(currentSize, newMessages.size)
                    // Last document of the snapshot
                    if (snapshot.size() > 0) {
                        var lastSnapshot = snapshot.documents
                        var lastVisible = (DateUtils.getDocumentAt(snapshot, 1, lastSnapshot) as QueryDocumentSnapshot)
                    }
                    // Ensure the RecyclerView is scrolled to the bottom
                    scrollToBottom()
                    // Update visibility of placeholder text
                    updatePlaceholderVisibility()
                } else {
                    // On an error or a null snapshot the list and the views stay as they were.
                    return
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            val sharedPref = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
            // This default differs in case from the one in onCreateView, but both fall to the
            // start-of-window branch because only "weekly" matches.
            val duration = sharedPref.getString("duration", "Daily")
            // Reload the chat by re-querying Firestore
            messageList.clear() // Clear existing messages
            sportsAdapter.notifyDataSetChanged()
            // Earlier listeners are removed first, so none keeps adding to the list.
            messagesListener?.remove()
            refreshListener?.remove()
            // Set the timestamp for the start of the day
            val calendar = Calendar.getInstance()
            val startTime = DateUtils.getTimeRange(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0)
            val endTime = DateUtils.adjustTimeRange(startTime, Calendar.SECOND, 0, Calendar.MILLISECOND, 0)
            // The bounds are recomputed from the current clock, so a refresh after midnight or
            // days later moves the window forward.
            val query = if (duration=="weekly") {
                calendar.add(Calendar.DAY_OF_YEAR, -7) // Subtract 7 days
                messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(calendar.time))
            } else {
                messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(endTime!!))
            }
            // Re-add the snapshot listener
            refreshListener = query.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(object :
                EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    val snapshot = value
                    if (error == null && snapshot != null) {
                        val newMessages = ArrayList<Message>()
                        for (change in snapshot.documentChanges) {
                            // Only added documents
                            if (change.type == DocumentChange.Type.ADDED) {
                                val message = change.document.toObject(Message::class.java)
                                // Add the message only if it is not already in the messageList
                                if (!messageList.contains(message)) {
                                    newMessages.add(message)
                                }
                            }
                        }
                        // Reverse the new messages
                        Collections.reverse(newMessages)
                        // Update RecyclerView with new messages
                        val currentSize = sportsAdapter.messages.size
                        sportsAdapter.messages.addAll(newMessages)
                        sportsAdapter.notifyItemRangeInserted(currentSize, newMessages.size)
                        // Last document of the snapshot
                        if (snapshot.size() > 0) {
                            var lastSnapshot = snapshot.documents
                            var lastVisible = (DateUtils.getDocumentAt(snapshot, 1, lastSnapshot) as QueryDocumentSnapshot)
                        }
                        // Refresh the adapter and scroll to the bottom
                        sportsAdapter.notifyDataSetChanged()
                        scrollToBottom()
                        // Hide the refresh indicator
                        swipeRefreshLayout.isRefreshing = false
                        // Update placeholder visibility
                        updatePlaceholderVisibility()
                    }
                }
            })
        }



        sendButton.setOnClickListener { onSendButtonClicked() }

        return view
    }


    /**
     * Detaching both listeners here stops callbacks from touching the RecyclerView and the
     * placeholder after the views are gone.
     */
    override fun onDestroyView() { super.onDestroyView()
        messagesListener?.remove()
        refreshListener?.remove()
    }

    fun scrollToBottom() {
        // This targets the last index, size − 1, so with 5 messages it scrolls to position 4.
        messageRecyclerView.scrollToPosition(sportsAdapter.messages.size - 1)
    }

    private fun onSendButtonClicked() {
        val messageText = messageInput.text.toString().trim()
        // Input that is empty or only whitespace after trimming sends nothing and leaves the field
        // as typed.
        if (messageText.isNotEmpty()) {
            val processedText = messageText
            sendMessage(processedText)
            // The field is cleared as soon as the write is started, before its outcome is known.
            messageInput.text.clear()
        }
    }

    private fun sendMessage(text: String) {
        // This value is a placeholder that the server replaces with its own time when it stores
        // the document. Ordering and the time-window filters therefore use server time.
        val currentTime = FieldValue.serverTimestamp()
        val senderId = firebaseUser.uid

        // Create Message instance with senderId (UID) included
        val message = Message(text, currentTime, currentUsername, senderId)

        // The message is not added to the list here; it appears when the snapshot listener reports
        // the new document.
        messagesCollection.add(message)
            .addOnCompleteListener(MessagesRefreshHandler(this))
            .addOnSuccessListener { documentReference ->
            }
            .addOnFailureListener { e ->
            }
    }
    fun updatePlaceholderVisibility() {
        // This reads messageList, while the listeners append to sportsAdapter.messages.
        if (messageList.isEmpty()) {
            placeholderText.visibility = View.VISIBLE
            messageRecyclerView.visibility = View.GONE
        } else {
            placeholderText.visibility = View.GONE
            messageRecyclerView.visibility = View.VISIBLE
        }
    }
}

/*
 * Shows and sends chat messages for one topic, stored in Firestore under topics/{topic}/messages.
 * onCreate resolves the topic, the user and the collection. onCreateView builds the list, opens a
 * snapshot listener on messages at or after a cutoff chosen by the "duration" preference, and
 * wires up pull-to-refresh and the send button. Rows are only ever added by snapshot listeners.
 * The two registration fields let a refresh and onDestroyView detach the live listener and the
 * refresh listener.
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
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import psycho.wids.naka.R
import psycho.wids.naka.clas.Message
import java.util.Calendar

class PoliticsChatFragment : Fragment() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var politicsAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var sendButton: Button
    lateinit var firebaseUser: FirebaseUser

    lateinit var profanityFilter: ProfanityFilter
    lateinit var messagesCollection: CollectionReference

    /**
     * Holds the listener opened in onCreateView. Each pull-to-refresh removes it before a refresh
     * listener takes over.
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
     * Reads topic and username from arguments, and a missing key becomes an empty string. Without
     * an arguments bundle, topic is never assigned, so the collection path below cannot be built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Requires a signed-in user, because the non-null assertion throws when currentUser is
        // null.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!
        messagesCollection = FirebaseFirestore.getInstance()
            .collection("topics")
            .document(topic)
            .collection("messages")
        profanityFilter = ProfanityFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_politics_chat, container, false)
        messageRecyclerView = view.findViewById(R.id.politics_recycler)
        messageInput = view.findViewById(R.id.politics_input)
        sendButton = view.findViewById(R.id.politics_send)
        swipeRefreshLayout = view.findViewById(R.id.politics_swipe)
        placeholderText = view.findViewById(R.id.politics_placeholder)

        // Attach watcher to EditText
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        val sharedPreferences = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // An unset preference falls back to "daily". Any value other than exactly "weekly" selects
        // the since-midnight cutoff.
        duration = sharedPreferences.getString("duration", "daily").toString()

        messageList = ArrayList()
        // The adapter is built over messageList, the same list that updatePlaceholder checks and
        // the refresh filter searches.
        politicsAdapter = MentionAdapter(6, currentUsername, messageList)
        val context = requireContext()
        messageRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        messageRecyclerView.setAdapter(politicsAdapter)

        val today = Calendar.getInstance()
        val startOfDay = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
        // SECOND and MILLISECOND are cleared on the same instance, so timeToCompare is
        // today's local midnight, e.g. 14:37:05.120 becomes 00:00:00.000.
        val timeToCompare = startOfDay.apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        val msgQuery = if (duration == "weekly") {
            // The weekly start is now minus 7 days at the current time of
            // day, not midnight.
            today.add(Calendar.DAY_OF_YEAR, -7)
            // For example, at 14:37 on a Wednesday the weekly cutoff is 14:37 on the previous
            // Wednesday.
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(today.time))
        } else {
            messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(timeToCompare!!))
        }

        // Firestore requires the first orderBy to use the range-filtered field, and both here are
        // "timestamp". On the first event every matching document arrives as ADDED. Later events
        // carry only the changes.
        messagesRegistration = msgQuery.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener { snapshot, error ->
            if (error == null && snapshot != null) {
                val newMessages = ArrayList<Message>()
                for (doc in snapshot.documentChanges) {
                    if (doc.type == DocumentChange.Type.ADDED) {
                        val message = doc.document.toObject(Message::class.java)
                        newMessages.add(message)
                    }
                }
                // Reversing the descending batch puts it oldest-first, so the newest message lands
                // at the bottom, where scrollToBottom moves.
                newMessages.reverse()

                val oldDataCount = politicsAdapter.messages.size
                politicsAdapter.messages.addAll(newMessages)
                politicsAdapter.notifyItemRangeInserted(oldDataCount, newMessages.size)

                if (snapshot.size() > 0) {
                    val lastDocument = snapshot.documents[snapshot.size() - 1]
                }

                scrollToBottom()
                updatePlaceholder()
            }
        }

        // This runs before any snapshot arrives, so the placeholder shows while the list is still
        // empty.
        updatePlaceholder()

        swipeRefreshLayout.setOnRefreshListener {
            // The preference is read again on every pull, so a changed duration applies without
            // rebuilding the view. The fallback "Daily" is not "weekly", so it also selects the
            // midnight cutoff.
            val refreshDuration = requireContext().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
                .getString("duration", "Daily")
            // Clearing first lets the new listener's initial batch of ADDED changes refill the
            // list from empty.
            messageList.clear()
            politicsAdapter.notifyDataSetChanged()
            // Earlier listeners are removed first, so none keeps adding to the list.
            messagesRegistration?.remove()
            refreshRegistration?.remove()

            // The cutoff is recomputed at pull time, so a refresh after midnight moves the daily
            // window to the new day.
            val refreshDay = Calendar.getInstance()
            val refreshStart = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
            }
            val refreshCompare = refreshStart.apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time

            val refreshQuery = if (refreshDuration == "weekly") {
                refreshDay.add(Calendar.DAY_OF_YEAR, -7)
                messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(refreshDay.time))
            } else {
                messagesCollection.whereGreaterThanOrEqualTo("timestamp", Timestamp(refreshCompare!!))
            }

            // This replaces the live listener; its handle is kept so onDestroyView() can remove it.
            refreshRegistration = refreshQuery.orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener { snapshot, error ->
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (doc in snapshot.documentChanges) {
                        if (doc.type == DocumentChange.Type.ADDED) {
                            val message = doc.document.toObject(Message::class.java)
                            // A message is skipped if it is already in messageList when the event
                            // arrives. The check depends on Message equality.
                            if (!messageList.contains(message)) {
                                newMessages.add(message)
                            }
                        }
                    }
                    newMessages.reverse()

                    val oldDataCount = politicsAdapter.messages.size
                    politicsAdapter.messages.addAll(newMessages)
                    politicsAdapter.notifyItemRangeInserted(oldDataCount, newMessages.size)

                    if (snapshot.size() > 0) {
                        val lastDocument = snapshot.documents[snapshot.size() - 1]
                    }

                    // A full rebind follows the range notification, so every visible row is
                    // redrawn.
                    politicsAdapter.notifyDataSetChanged()
                    scrollToBottom()
                    updatePlaceholder()
                }
            }

            // The spinner stops as soon as the listener is registered, without waiting for the
            // first snapshot.
            swipeRefreshLayout.setRefreshing(false)
        }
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

    /**
     * The text is stored as given.
     */
    fun sendMessage(messageText: String) {
        // serverTimestamp() is a sentinel that Firestore replaces with the server's commit time,
        // so ordering and the cutoff queries use server time rather than the device clock.
        val timestamp = FieldValue.serverTimestamp()

        val user = firebaseUser

        val senderId = user.uid
        // Nothing is added to the list here. The row appears only when a snapshot listener reports
        // the new document.
        val message = Message(messageText, timestamp, currentUsername, senderId)

        val messagesRef = messagesCollection
        // The write runs asynchronously. DispatchHandler receives the success result and the
        // failure result, each constructed with its own code.
        messagesRef.add(message)
            .addOnSuccessListener(DispatchHandler(23))
            .addOnFailureListener(DispatchHandler(24))
    }

    /**
     * Called once at view creation and after every handled snapshot, so the empty state tracks
     * messageList.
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
        // This targets the last index, which is -1 when the adapter list is empty.
        messageRecyclerView.scrollToPosition(politicsAdapter.messages.size - 1)
    }


    /**
     * Detaching both listeners with the view means later snapshots no longer reach this fragment's
     * views. The safe calls cover a registration that was never made.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        messagesRegistration?.remove()
        refreshRegistration?.remove() // Remove refresh listener
    }

}

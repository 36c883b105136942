package app.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.r_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pager.MentionAdapter
import app.poll.MentionHighlightWatcher
import app.util.TaskCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import psycho.wids.naka.clas.Message
import java.util.Calendar

//VETENSKAP CHAT

class ScienceChatFragment : r_2() {

    lateinit var topic: String
    lateinit var messageRecyclerView: RecyclerView
    lateinit var scienceAdapter: MentionAdapter
    lateinit var messageInput: EditText
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var sendButton: Button
    lateinit var firebaseUser: E2.l_2

    lateinit var messageCache: F2.i_2
    lateinit var messagesCollection: t3.b_2

    var messagesRegistration: v3.q_2? = null
    var refreshRegistration: v3.q_2? = null // Registration for refresh listener
    lateinit var currentUsername: String
    lateinit var duration: String
    lateinit var placeholderText: TextView
    lateinit var messageList: ArrayList<Message> // Track message list

    var lastFetchTime: Long = 0
    val refreshIntervalMs: Long = 3000 // 3 seconds



    override fun w(savedInstanceState: Bundle?) {
        super.w(savedInstanceState)
        f?.let {
            topic = it.getString("topic") ?: ""
            currentUsername = it.getString("username") ?: ""
        }
        // Throws if no user is signed in; every later send depends on this user.
        firebaseUser = FirebaseAuth.getInstance().f!!
        // The path is "topics/<topic>/...", so an empty topic argument still yields a path string.
        messagesCollection = FirebaseFirestore.b()
            .a("topics")
            .e(topic)
            .a()
        messageCache = F2.i_2()
    }


    override fun x(inflater: LayoutInflater, container: ViewGroup?): View? {
        val view = inflater.inflate(2131558459, container, false)
        messageRecyclerView = view.findViewById(2131362134)
        messageInput = view.findViewById(2131362122)
        sendButton = view.findViewById(2131362293)
        swipeRefreshLayout = view.findViewById(2131362346)
        placeholderText = view.findViewById(2131362233)

        // Attach watcher to EditText
        messageInput.addTextChangedListener(MentionHighlightWatcher())

        // Load selected duration
        val sharedPreferences = J().getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
        // Only "weekly" changes the range; any other stored value means today from midnight.
        duration = sharedPreferences.getString("duration", "daily").toString()

        // Setup RecyclerView and Adapter
        messageList = ArrayList()
        // The adapter and updatePlaceholder share messageList.
        scienceAdapter = MentionAdapter(7, currentUsername, messageList)
        l()
        messageRecyclerView.setLayoutManager(LinearLayoutManager(1))
        messageRecyclerView.setAdapter(scienceAdapter)

        // Query Firestore for messages based on selected duration
        val today = Calendar.getInstance()
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the apply below zeroes SECOND and
        // MILLISECOND on the same instance.
        val startOfDay = Calendar.getInstance().apply {
            set(11, 0)
            set(12, 0)
        }
        val timeToCompare = startOfDay.apply {
            set(13, 0)
            set(14, 0)
        }.time

        val msgQuery = if (duration == "weekly") {
            // The weekly cutoff keeps the current time of day, e.g. Friday 14:00 gives the
            // previous Friday 14:00.
            today.add(Calendar.DAY_OF_YEAR, -7) // Last 7 days for weekly duration
            messagesCollection.c(t2.q_2(today.time))
        } else {
            // Default case (daily), show messages from today
            messagesCollection.c(t2.q_2(timeToCompare!!))
        }

        // Mode 0 appends every added document without a duplicate check.
        messagesRegistration = msgQuery.b().a(ChatSnapshotListener(this, 0))

        // Pull-to-refresh functionality
        swipeRefreshLayout.setOnRefreshListener(ScienceRefreshListener(this))

        // Send message on button click
        sendButton.setOnClickListener {
            // The text is trimmed but not checked, so a blank message is still written.
            sendMessage(messageInput.text.toString().trim())
        }

        return view
    }


    fun sendMessage(messageText: String) {
        val timestamp = t3.n_2.a

        // Throws ClassCastException unless the user is an F2.e_2.
        val user = firebaseUser as F2.e_2

        val senderId = user.b.a
        val message = Message(messageText, timestamp, currentUsername, senderId)

        val messagesRef = messagesCollection
        messagesRef.d(message)
            .addOnSuccessListener(TaskCallback(25))
            .addOnFailureListener(TaskCallback(26))
    }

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
        // Targets the last adapter position after each batch.
        messageRecyclerView.b0(scienceAdapter.messages.size - 1)
    }


    override fun y() {
        super.y()
        // Removing both listeners stops callbacks from touching views after teardown.
        messagesRegistration?.a()
        refreshRegistration?.a() // Remove refresh listener
    }

}

/*
 * Shows a poll screen backed by Firebase Realtime Database. onCreateView inflates the layout and
 * binds the question, options and vote button before it subscribes to polls/currentPoll, so the
 * listener can rely on those views. Vote clicks go to a shared click listener built with this
 * fragment. The subscription stays active until onDestroyView detaches it using the same reference
 * path.
 */
package app.poll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.listeners.ValueListener
import app.listeners.ScreenClickListener
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import psycho.wids.naka.R

class PollFragment : Fragment() {

    lateinit var pollQuestion: TextView
    lateinit var optionsGroup: RadioGroup
    lateinit var voteButton: Button
    /**
     * This is set in onCreateView, so onDestroyView relies on onCreateView having already run.
     */
    lateinit var database: FirebaseDatabase
    /**
     * This is the child key under "polls"; subscribing and unsubscribing must use the same path.
     */
    val currentPollKey = "currentPoll"
    /**
     * This keeps the listener that was registered so that onDestroyView can remove that exact
     * instance.
     */
    var pollListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_poll, container, false)
        pollQuestion = view.findViewById(R.id.pollQuestion)
        optionsGroup = view.findViewById(R.id.optionsGroup)
        voteButton = view.findViewById(R.id.voteButton)

        database = FirebaseDatabase.getInstance()
        // addValueEventListener keeps firing on every change under polls/currentPoll, not just
        // once, until onDestroyView removes it; the listener gets this fragment to fill the views
        // set above.
        pollListener = database.getReference("polls").child(currentPollKey).addValueEventListener(ValueListener(this, 24))

        voteButton.setOnClickListener(ScreenClickListener(this, 18))

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If onCreateView never registered a listener, this is null and nothing is removed.
        pollListener?.let { database.getReference("polls").child(currentPollKey).removeEventListener(it) }
    }
}

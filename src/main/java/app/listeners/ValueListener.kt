package app.listeners

import android.widget.RadioButton
import app.poll.PollFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import psycho.wids.naka.main.HomeAct

/**
 * One Realtime Database listener; kind 20: votes/<uid>, the polls Home's user still has to answer
 * (HomeSnapshotListener's role); kind 24: polls/currentPoll, shown in the PollFragment.
 */
class ValueListener(private val target: Any, private val kind: Int) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Any other kind ignores updates.
        when (kind) {
            20 -> HomeSnapshotListener(target as HomeAct).onDataChange(snapshot)
            24 -> {
                val fragment = target as PollFragment
                // A fragment replaced since it registered has no context and nothing to fill
                val context = fragment.context ?: return
                // A missing question shows as empty text.
                fragment.pollQuestion.text = snapshot.child("question").value?.toString()
                // The buttons are rebuilt on every change, so any earlier check is lost.
                fragment.optionsGroup.removeAllViews()
                for (option in snapshot.child("options").children) {
                    val button = RadioButton(context)
                    button.text = option.value.toString()
                    fragment.optionsGroup.addView(button)
                }
            }
        }
    }

    /**
     * A cancelled listener leaves the screen as it was last filled.
     */
    override fun onCancelled(error: DatabaseError) {}
}

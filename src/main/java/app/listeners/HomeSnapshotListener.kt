/*
 * Shows or hides the home screen's poll container from a Realtime Database value; any child under
 * the snapshot counts as a question to answer.
 */
package app.listeners

import android.view.View
import app.poll.PollFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import psycho.wids.naka.R
import psycho.wids.naka.main.HomeAct

class HomeSnapshotListener(
    val activity: HomeAct
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val questions = snapshot.children.toList()
        val hasQuestionsToAnswer = !questions.isEmpty()
        if (hasQuestionsToAnswer) {
            val pollQuestionFragment = PollFragment()
            val fragmentManager = activity.supportFragmentManager
            fragmentManager.beginTransaction().apply {
                // Each change that has children commits a new PollFragment, replacing whatever the
                // container held.
                replace(R.id.fragmentContainer, pollQuestionFragment)
            }.commit()
            activity.binding.fragmentContainer.visibility = View.VISIBLE
        } else {
            activity.binding.fragmentContainer.visibility = View.GONE
        }
    }
    /**
     * Cancellation is ignored, so the container keeps its last visibility.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}

package app.listeners

import android.view.View
import app.database.FirestoreException
import app.database.SnapshotListener
import app.node.NodeHolder
import app.poll.PollFragment
import app.snapshot.MentionHolderC
import psycho.wids.naka.R
import psycho.wids.naka.main.HomeAct

class HomeSnapshotListener(
    val activity: HomeAct
) : SnapshotListener {
    /**
     * Shows the poll fragment only when the snapshot holds at least one question; an empty node
     * hides the container instead.
     */
    override fun onSnapshot(snapshot: MentionHolderC) {
        val questions = (snapshot.indexedNode as NodeHolder).node
        val hasQuestionsToAnswer = !questions.isEmpty()
        if (hasQuestionsToAnswer) {
            val pollQuestionFragment = PollFragment()
            val fragmentManager = activity.supportFragmentManager
            fragmentManager.beginTransaction().apply {
                // Replace, not add, so repeated snapshots keep a single poll fragment in the
                // container.
                replace(R.id.fragmentContainer, pollQuestionFragment)
            }.commit()
            activity.binding.fragmentContainer.visibility = View.VISIBLE
        } else {
            activity.binding.fragmentContainer.visibility = View.GONE
        }
    }
    /**
     * Errors are ignored, so the container keeps whatever visibility the last successful snapshot
     * set.
     */
    override fun onError(error: FirestoreException) {
    }
}

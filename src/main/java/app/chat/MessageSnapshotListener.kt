/*
 * Turns Firestore query snapshots into rows on ComedyFragment's list. For each snapshot it
 * collects the newly added documents as Message objects, flips them from the query's newest-first
 * order to oldest-first, and appends them at the end of the adapter's list with a range notice. It
 * then scrolls to the bottom and updates the empty placeholder. Mode 0 appends every added
 * document, while any other mode first drops messages already in the fragment's messageList and
 * then also rebinds the whole list.
 */
package app.chat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import app.util.DateUtils
import psycho.wids.naka.clas.Message

class MessageSnapshotListener(
    private val owner: ComedyFragment,
    private val mode: Int
) : EventListener<QuerySnapshot> {

    /**
     * An error or a missing snapshot ends the call with no change to the list or the views.
     */
    override fun onEvent(snapshots: QuerySnapshot?, e: FirebaseFirestoreException?) {
        val qs = snapshots

        when (mode) {
            // Initial load
            0 -> {
                if (e != null || qs == null) return

                val newItems = mutableListOf<Message>()
                val docChanges = qs.documentChanges

                // On the first snapshot every matching document is reported as ADDED; later
                // snapshots report only what changed, so edits and deletions (MODIFIED, REMOVED)
                // are not reflected here.
                for (change in docChanges) {
                    // Only added documents
                    if (change.type == DocumentChange.Type.ADDED) {
                        val message = change.document.toObject(Message::class.java)
                        newItems.add(message)
                    }
                }

                // For example, a batch holding 10:05 and 10:02 arrives newest first and is
                // appended as 10:02 then 10:05, so the newest message ends up at the bottom.
                newItems.reverse()

                owner.comedyAdapter.run {
                    // Appending at the current size keeps earlier batches above; with 4 existing
                    // rows and 2 new ones, positions 4 and 5 are notified.
                    val insertPos = messages.size
                    messages.addAll(newItems)
                    notifyItemRangeInserted(insertPos, newItems.size)
                }

                if (qs.size() > 0) {
                    val lastVisible = DateUtils.lastOf(qs, 1, qs.documents) as QueryDocumentSnapshot
                }

                owner.scrollToBottom()
                owner.updateEmptyState()
            }

            // Refresh: skip messages already in the list
            else -> {
                if (e != null || qs == null) return

                val newItems = mutableListOf<Message>()
                val docChanges = qs.documentChanges

                for (change in docChanges) {
                    // Only added documents
                    if (change.type == DocumentChange.Type.ADDED) {
                        val message = change.document.toObject(Message::class.java)
                        // Relies on Message equality, so a message counts as already shown only if
                        // it compares equal to an entry in messageList.
                        if (!owner.messageList.contains(message)) {
                            newItems.add(message)
                        }
                    }
                }

                newItems.reverse()

                owner.comedyAdapter.run {
                    val insertPos = messages.size
                    messages.addAll(newItems)
                    notifyItemRangeInserted(insertPos, newItems.size)
                }

                if (qs.size() > 0) {
                    val lastVisible = DateUtils.lastOf(qs, 1, qs.documents) as QueryDocumentSnapshot
                }

                // After the range notice, the whole list is rebound as well.
                owner.comedyAdapter.notifyDataSetChanged()

                owner.scrollToBottom()
                owner.updateEmptyState()
            }
        }
    }
}

/*
 * Turns Firestore query snapshots for the science chat into rows appended to the fragment's
 * adapter list. ScienceChatFragment registers it with mode 0 for its live query, and
 * ScienceRefreshListener registers it with mode 1 after a pull-to-refresh. Both paths collect
 * ADDED changes, reverse the query's newest-first order, append the result, notify the adapter,
 * then scroll and update the placeholder. Only the refresh path skips messages already in
 * messageList.
 */
package app.chat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.clas.Message
import java.util.ArrayList

/**
 * Unified listener for Firestore snapshot changes.
 * Handles both initial message loading and refresh events.
 *
 * @param fragment The hosting fragment
 * @param mode     0 = initial load, otherwise refresh
 */
class ChatSnapshotListener(
    private val fragment: ScienceChatFragment,
    private val mode: Int
) : EventListener<QuerySnapshot> {

    /**
     * Events with an error or a null snapshot are dropped and the UI does not change. Any mode
     * other than 0 takes the refresh branch.
     */
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        when (mode) {
            0 -> {
                // === Initial load: loads all added messages ===
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            newMessages.add(message)
                        }
                    }
                    // Example: changes arriving as 10:05, 10:03, 10:01 are reversed to 10:01,
                    // 10:03, 10:05. With 4 rows already present they fill positions 4 to 6 through
                    // notifyItemRangeInserted(4, 3).
                    newMessages.reverse()
                    val oldSize = fragment.scienceAdapter.messages.size
                    fragment.scienceAdapter.messages.addAll(newMessages)
                    fragment.scienceAdapter.notifyItemRangeInserted(oldSize, newMessages.size)
                    if (snapshot.size() > 0) {
                        val lastDocument = snapshot.documents[snapshot.size() - 1]
                    }
                    fragment.scrollToBottom()
                    fragment.updatePlaceholder()
                }
            }
            else -> {
                // === Refresh: only new docs compared to existing messageList ===
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            // ArrayList.contains depends on how Message defines equality. MODIFIED
                            // and REMOVED changes are ignored in both branches.
                            if (!fragment.messageList.contains(message)) {
                                newMessages.add(message)
                            }
                        }
                    }
                    newMessages.reverse()
                    val oldSize = fragment.scienceAdapter.messages.size
                    fragment.scienceAdapter.messages.addAll(newMessages)
                    fragment.scienceAdapter.notifyItemRangeInserted(oldSize, newMessages.size)
                    if (snapshot.size() > 0) {
                        val lastDocument = snapshot.documents[snapshot.size() - 1]
                    }
                    // A full rebind follows the range notification, so every visible row is
                    // redrawn.
                    fragment.scienceAdapter.notifyDataSetChanged()
                    fragment.scrollToBottom()
                    fragment.updatePlaceholder()
                }
            }
        }
    }
}

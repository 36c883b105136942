/*
 * Applies Firestore query snapshots to the chat list of a SportsChatFragment. Each event collects
 * the documents reported as added, reverses them, appends them to the end of the adapter's list
 * and notifies the inserted range. It then scrolls down and updates the placeholder. Case 0
 * appends every added document; any other case first drops messages already in the owner's
 * messageList and also redraws the whole list. Events that carry an error or no snapshot change
 * nothing.
 */
package app.chat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import app.util.DateUtils
import psycho.wids.naka.clas.Message
import java.util.Collections

class MessagesEventListener(
    val owner: SportsChatFragment,
    val caseIndex: Int,
) : EventListener<QuerySnapshot> {
    override fun onEvent(
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        when(caseIndex) {
            0 -> {
                if (error == null && snapshot != null) {

                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        // 1: the document was added
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            newMessages.add(message)
                        }
                    }
                    // With the newest-first query used by MessagesRefreshHandler, added changes
                    // arrive newest first. Reversing puts each batch oldest first, so the list
                    // reads downward in time.
                    Collections.reverse(
                        newMessages
                    )
                    // The size before appending is the first inserted position: with 5 existing
                    // and 3 new messages, positions 5 to 7 are notified.
                    val startPosition = owner.sportsAdapter.messages.size

                    owner.sportsAdapter.messages.addAll(newMessages)

                    owner.sportsAdapter.notifyItemRangeInserted(startPosition, newMessages.size)

                    if (snapshot.size() > 0) {
                        val lastVisibleDocument = DateUtils.elementFromEnd(
                            snapshot, 1,
                            snapshot.documents
                        ) as QueryDocumentSnapshot
                    }

                    owner.scrollToBottom()
                    owner.updatePlaceholderVisibility()
                }
            }
            else -> {
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        // 1: the document was added
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            // Check if message is not already in the list
                            if (!owner.messageList.contains(message)) {
                                newMessages.add(message)
                            }
                        }
                    }
                    Collections.reverse(
                        newMessages
                    )
                    val startPosition = owner.sportsAdapter.messages.size

                    owner.sportsAdapter.messages.addAll(newMessages)

                    owner.sportsAdapter.notifyItemRangeInserted(startPosition, newMessages.size)

                    if (snapshot.size() > 0) {
                        val lastVisibleDocument = DateUtils.elementFromEnd(
                            snapshot,
                            1,
                            snapshot.documents
                        ) as QueryDocumentSnapshot
                    }

                    // Rebinds every row after the range insert, so the whole list is redrawn and
                    // not only the new rows.
                    owner.sportsAdapter.notifyDataSetChanged()
                    owner.scrollToBottom()
                    owner.updatePlaceholderVisibility()
                }
            }
        }
    }
}

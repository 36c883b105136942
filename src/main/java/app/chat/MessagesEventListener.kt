package app.chat

import app.firestore.FirestoreException
import app.firestore.QueryDocument
import app.firestore.QueryListener
import app.firestore.QuerySnapshot
import app.util.DateUtils
import psycho.wids.naka.clas.Message
import java.util.Collections

/**
 * Case 0 appends every added document; any other case also skips messages already in the owner's
 * list.
 */
class MessagesEventListener(
    val owner: SportsChatFragment,
    val caseIndex: Int,
) : QueryListener {
    override fun onEvent(
        value: Any?,
        error: FirestoreException?
    ) {
        val snapshot = value as QuerySnapshot?
        when(caseIndex) {
            0 -> {
                if (error == null && snapshot != null) {

                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges()) {
                        // 1: the document was added
                        if (change.type == 1) {
                            // Only additions are taken; modified and removed documents leave the
                            // list untouched.
                            val message = change.document.toObject() as Message
                            newMessages.add(message)
                        }
                    }
                    // Reversed so the batch is appended in the opposite order from the snapshot
                    // before insertion.
                    Collections.reverse(
                        newMessages
                    )
                    // The insertion range starts at the old size, so notifyItemRangeInserted
                    // covers exactly the new items; for 5 existing and 3 new, that is positions 5
                    // to 7.
                    val startPosition = owner.sportsAdapter.messages.size

                    owner.sportsAdapter.messages.addAll(newMessages)

                    owner.sportsAdapter.notifyItemRangeInserted(startPosition, newMessages.size)

                    if (snapshot.size() > 0) {
                        val lastVisibleDocument = DateUtils.elementFromEnd(
                            snapshot, 1,
                            snapshot.documents()
                        ) as QueryDocument
                    }

                    owner.scrollToBottom()
                    owner.updatePlaceholderVisibility()
                }
            }
            else -> {
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges()) {
                        // 1: the document was added
                        if (change.type == 1) {
                            val message = change.document.toObject() as Message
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
                            snapshot.documents()
                        ) as QueryDocument
                    }

                    // A full refresh after the range insert also redraws rows changed by the
                    // earlier clear.
                    owner.sportsAdapter.notifyDataSetChanged()
                    owner.scrollToBottom()
                    owner.updatePlaceholderVisibility()
                }
            }
        }
    }
}

/*
 * Feeds Firestore snapshots of a travel topic's messages into TravelChatFragment's adapter. For
 * each error-free event it takes the documents reported as ADDED and reverses them from the
 * query's newest-first order. It appends them to travelAdapter.messages, announces the inserted
 * range, scrolls to the last row and updates the placeholder. A swipe refresh uses the kind 0
 * branch, and the listener registered in onCreateView uses the other branch.
 */
package app.chat

import app.util.DateUtils
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.clas.Message
import java.util.ArrayList
import java.util.Collections

/**
 * kind selects the branch: 0 skips messages already in owner.messageList and calls
 * notifyDataSetChanged() on travelAdapter, while any other value appends every added document.
 */
class TravelSnapshotListener(
    val owner: TravelChatFragment,
    val kind: Int
) : EventListener<QuerySnapshot> {

    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        val snapshots = value

        when (kind) {
            0 -> {
                // An event with an error or a null snapshot changes nothing, so the list keeps
                // what it already showed.
                if (error == null && snapshots != null) {
                    val refreshedMessages = ArrayList<Message>()

                    for (change in snapshots.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            val messageList = owner.messageList
                            // The check uses Message equality, so a message equal to one already
                            // in messageList is not added again.
                            if (!messageList.contains(message)) {
                                refreshedMessages.add(message)
                            }
                        }
                    }

                    // A snapshot delivering 10:05 then 10:00 becomes 10:00 then 10:05, so the
                    // newest message ends up last.
                    Collections.reverse(refreshedMessages)

                    val adapter = owner.travelAdapter
                    // previousSize is the first new position: with 5 shown and 3 new, notifyItemRangeInserted(5, 3)
                    // covers positions 5 to 7.
                    val previousSize = adapter.messages.size
                    adapter.messages.addAll(refreshedMessages)
                    adapter.notifyItemRangeInserted(previousSize, refreshedMessages.size)

                    if (snapshots.size() > 0) {
                        val lastVisible = DateUtils.elementFromEnd(snapshots, 1, snapshots.documents)
                    }

                    // After the range notice, every row is rebound as well, even when no messages
                    // were inserted.
                    owner.travelAdapter.notifyDataSetChanged()
                    owner.scrollToBottom()
                    owner.updatePlaceholder()
                }
            }

            else -> {
                if (error == null && snapshots != null) {
                    val refreshedMessages = ArrayList<Message>()

                    for (change in snapshots.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            // Every ADDED document is appended here, with no check against
                            // messageList.
                            refreshedMessages.add(message)
                        }
                    }

                    Collections.reverse(refreshedMessages)

                    val adapter = owner.travelAdapter
                    val previousSize = adapter.messages.size
                    adapter.messages.addAll(refreshedMessages)
                    adapter.notifyItemRangeInserted(previousSize, refreshedMessages.size)

                    if (snapshots.size() > 0) {
                        val lastVisible = DateUtils.elementFromEnd(snapshots, 1, snapshots.documents)
                    }

                    // scrollToBottom uses the adapter's list size, so it lands on the row just
                    // appended.
                    owner.scrollToBottom()
                    owner.updatePlaceholder()
                }
            }
        }
    }
}

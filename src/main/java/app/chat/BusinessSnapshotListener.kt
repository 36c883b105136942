/*
 * Turns Firestore query snapshots into rows of the business fragment's message list. Each event
 * collects the documents whose change type is ADDED and reverses them, so the descending query
 * order becomes oldest first. It appends them to businessAdapter.messages, announces the inserted
 * range, then scrolls to the last row and refreshes the empty state. In both branches, an event
 * with an error or without a snapshot is ignored.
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
 * kind 0 appends every added document; any other value skips messages already in messageList and
 * calls notifyDataSetChanged() on businessAdapter.
 */
class BusinessSnapshotListener(
    val owner: BusinessFragment,
    val kind: Int
) : EventListener<QuerySnapshot> {

    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        val snapshots = value

        when (kind) {
            0 -> {
                if (error == null && snapshots != null) {
                    val messages = ArrayList<Message>()

                    // On a listener's first event Firestore reports every matching document as
                    // ADDED; later events carry only the changes since the previous one.
                    for (change in snapshots.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val msg = change.document.toObject(Message::class.java)
                            messages.add(msg)
                        }
                    }

                    // The query returns newest first, so documents at 10:05 and 10:00 become 10:00
                    // then 10:05, which puts the newest message at the bottom.
                    Collections.reverse(messages)

                    val adapter = owner.businessAdapter
                    // startPos marks where the batch begins: with 4 shown and 2 new, notifyItemRangeInserted(4, 2)
                    // covers positions 4 and 5.
                    val startPos = adapter.messages.size
                    adapter.messages.addAll(messages)
                    adapter.notifyItemRangeInserted(startPos, messages.size)

                    if (snapshots.size() > 0) {
                        val lastVisible = DateUtils.elementFromEnd(snapshots, 1, snapshots.documents)
                    }

                    owner.scrollToBottom()
                    owner.updateEmptyState()
                }
            }

            else -> {
                if (error == null && snapshots != null) {
                    val messages = ArrayList<Message>()

                    for (change in snapshots.documentChanges) {
                        if (change.type == DocumentChange.Type.ADDED) {
                            val msg = change.document.toObject(Message::class.java)
                            val list = owner.messageList
                            // contains relies on Message equality, so a message equal to one
                            // already in messageList is left out of this batch.
                            if (!list.contains(msg)) {
                                messages.add(msg)
                            }
                        }
                    }

                    Collections.reverse(messages)

                    val adapter = owner.businessAdapter
                    val startPos = adapter.messages.size
                    adapter.messages.addAll(messages)
                    adapter.notifyItemRangeInserted(startPos, messages.size)

                    if (snapshots.size() > 0) {
                        val lastVisible = DateUtils.elementFromEnd(snapshots, 1, snapshots.documents)
                    }

                    // Unlike the kind 0 branch, this one also rebinds every row after announcing
                    // the inserted range, even when that range is empty.
                    owner.businessAdapter.notifyDataSetChanged()
                    owner.scrollToBottom()
                    owner.updateEmptyState()
                }
            }
        }
    }
}

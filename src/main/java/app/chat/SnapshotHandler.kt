/*
 * Turns each Firestore query snapshot into rows for MessagesFragment's list. Added document
 * changes are converted to Message and, in mode 0, filtered against messageList; they are then
 * reversed and appended to the adapter. Afterwards the fragment scrolls to the end and updates its
 * placeholder. A snapshot that arrives with an error, or as null, changes nothing.
 */
package app.chat

import psycho.wids.naka.clas.Message
import app.util.DateUtils
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

/**
 * In mode 0, incoming messages already in fragment.messageList are skipped, and notifyDataSetChanged()
 * is called after appending. Any other mode appends every qualifying message.
 */
class SnapshotHandler(
    private val fragment: MessagesFragment,
    private val mode: Int
) : EventListener<QuerySnapshot> {
    override fun onEvent(
        value: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        if (e == null && value != null) {
            val newMessages = arrayListOf<Message>()
            for (change in value.documentChanges) {
                // Only ADDED changes count, so modified or removed documents never change the
                // list.
                if (change.type == DocumentChange.Type.ADDED) {
                    val message = change.document.toObject(Message::class.java)

                    // Mode 0 (refresh) skips messages that are already listed
                    if (mode != 0 || fragment.messageList.contains(message).not()) {
                        newMessages.add(message)
                    }
                }
            }

            // The query is newest first, so reversing puts the batch oldest first. Documents at
            // 10:05, 10:03 and 10:01 become 10:01, 10:03, 10:05, and with 4 existing rows they are
            // reported as notifyItemRangeInserted(4, 3).
            newMessages.reverse()
            fragment.messageAdapter.messages.apply {
                val oldSize = size
                addAll(newMessages)
                fragment.messageAdapter.notifyItemRangeInserted(oldSize, newMessages.size)
            }

            if (value.size() > 0) {
                val lastDocument = DateUtils.elementFromEnd(
                    value, 1, value.documents
                )
            }

            if (mode == 0) {
                fragment.messageAdapter.notifyDataSetChanged()
            }
            fragment.scrollToBottom()
            fragment.updatePlaceholder()
        }
    }
}

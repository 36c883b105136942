package app.chat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.clas.Message

/**
 * Snapshot listener for TopicMessagesFragment. Kind 0 (the first load) appends every added
 * message; any other kind (a refresh) skips messages already listed and rebinds every row.
 */
class EntertainMessagesCallback(
    private val fragment: TopicMessagesFragment,
    private val kind: Int
) : EventListener<QuerySnapshot> {
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // A snapshot carrying an error, or none, leaves the list as it is.
        if (error != null || value == null) return
        val newMessages = arrayListOf<Message>()
        for (change in value.documentChanges) {
            if (change.type == DocumentChange.Type.ADDED) {
                val message = change.document.toObject(Message::class.java)
                // The duplicate check relies on Message equality. On the first load nothing is
                // checked, so every added document is kept.
                if (kind == 0 || !fragment.messageList.contains(message)) newMessages.add(message)
            }
        }
        // The query is newest first; reversed, the batch reads oldest to newest below the rows shown.
        newMessages.reverse()
        // The batch goes after the rows already shown. For example, 10 rows and 3 new messages
        // notify positions 10 to 12.
        val oldSize = fragment.entertainAdapter.messages.size
        fragment.entertainAdapter.messages.addAll(newMessages)
        fragment.entertainAdapter.notifyItemRangeInserted(oldSize, newMessages.size)
        if (kind != 0) fragment.entertainAdapter.notifyDataSetChanged()
        // It scrolls and updates the placeholder even when the batch is empty.
        fragment.scrollToBottom()
        fragment.updatePlaceholder()
    }
}

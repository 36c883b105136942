/*
 * Appends newly added Firestore messages to the chat list each time a query snapshot arrives. Each
 * ADDED document change becomes a Message, and the batch is reversed and appended to the adapter's
 * list. The adapter is then told which range was inserted, and the fragment scrolls to the bottom
 * and refreshes its placeholder. With flag 0, messages already in the fragment's list are skipped
 * and the whole list is also redrawn.
 */
package app.chat

import app.pager.MentionAdapter
import app.util.DateUtils
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.clas.Message

class MessageQueryCallback(private val fragment: ChatFragment, private val flag: Int) : EventListener<QuerySnapshot> {
    
    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // A snapshot that carries an error, or a null snapshot, is ignored and leaves the list
        // unchanged.
        if (e == null && snapshot != null) {
            val addedMessages: MutableList<Message> = ArrayList()
            for (dc: DocumentChange in snapshot.documentChanges) if (dc.type == DocumentChange.Type.ADDED) {
                val message: Message = dc.document.toObject(Message::class.java)
                // Flag 0 skips messages that are already listed
                if (flag != 0 || !fragment.messageList.contains(message)) addedMessages.add(message)
            }
            // The refresh query orders newest first, so reversing puts this batch oldest-first
            // before it goes on the end of the list.
            addedMessages.reverse()
            val messageAdapter: MentionAdapter = fragment.chatAdapter
            // The size is read before addAll because it is the first inserted position; with 10
            // existing items and 3 new ones, positions 10 to 12 are reported.
            val currentSize: Int = messageAdapter.messages!!.size
            messageAdapter.messages!!.addAll(addedMessages)
            messageAdapter.notifyItemRangeInserted(currentSize, addedMessages.size)
            if (snapshot.size() > 0) {
                val lastDocument: QueryDocumentSnapshot = DateUtils.documentAt(snapshot, 1, snapshot.documents) as QueryDocumentSnapshot
            }
            // Flag 0 also forces a full redraw on top of the range notification.
            if (flag == 0) messageAdapter.notifyDataSetChanged()
            fragment.scrollToBottom()
            fragment.updatePlaceholder()
        }
    }
    
}

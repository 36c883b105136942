package app.chat

import app.util.DateUtils
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import psycho.wids.naka.clas.Message
import java.util.Collections

/**
 * A queryType of 0 runs the initial-load path. Any other value runs the refresh path, which
 * filters duplicates and notifies the full adapter.
 */
class MessageLoadCallback(private val fragment: TechChatFragment, private val queryType : Int) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        when (queryType) {
            0 -> {
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        // Only added documents
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            newMessages.add(message) // Add all messages from query
                        }
                    }
                    // The batch is reversed before it is appended to the list.
                    Collections.reverse(newMessages)
                    // Add messages to RecyclerView without clearing existing ones
                    val currentSize = fragment.techAdapter.messages.size
                    fragment.techAdapter.messages.addAll(newMessages)
                    fragment.techAdapter.notifyItemRangeInserted(currentSize, newMessages.size)
                    // Last document of the snapshot
                    if (snapshot.size() > 0) {
                        val documents = snapshot.documents
                        val lastVisible = DateUtils.getDocumentAt(snapshot, 1, documents) as QueryDocumentSnapshot
                    }
                    // Ensure the RecyclerView is scrolled to the bottom
                    fragment.scrollToBottom()
                    // Update visibility of placeholder text
                    fragment.updatePlaceholderVisibility()
                } else {
                    // An error or a null snapshot leaves the adapter unchanged.
                    return
                }
            }
            else -> {
                // In refresh mode an error is ignored silently, the same as in mode 0.
                if (error == null && snapshot != null) {
                    val newMessages = ArrayList<Message>()
                    for (change in snapshot.documentChanges) {
                        // Only added documents
                        if (change.type == DocumentChange.Type.ADDED) {
                            val message = change.document.toObject(Message::class.java)
                            // Add the message only if it is not already in the messageList
                            if (!fragment.messageList.contains(message)) {
                                newMessages.add(message)
                            }
                        }
                    }
                    // Reverse the new messages
                    Collections.reverse(newMessages)
                    // Update RecyclerView with new messages
                    val currentSize = fragment.techAdapter.messages.size
                    fragment.techAdapter.messages.addAll(newMessages)
                    fragment.techAdapter.notifyItemRangeInserted(currentSize, newMessages.size)
                    // Last document of the snapshot
                    if (snapshot.size() > 0) {
                        val documents = snapshot.documents
                        val lastVisible = DateUtils.getDocumentAt(snapshot, 1, documents) as QueryDocumentSnapshot
                    }
                    // Refresh the adapter and scroll to the bottom
                    fragment.techAdapter.notifyDataSetChanged()
                    fragment.scrollToBottom()
                    // Update placeholder visibility
                    fragment.updatePlaceholderVisibility()
                }
            }
        }
    }
}

package app.chat

import psycho.wids.naka.clas.Message
import c3.DateUtils
import t3.FirestoreException
import t3.QueryListener
import t3.QuerySnapshot

/**
 * In mode 0, incoming messages already in fragment.messageList are skipped, and the adapter's d()
 * is called after appending. Any other mode appends every qualifying message.
 */
class SnapshotHandler(
    private val fragment: MessagesFragment,
    private val mode: Int
) : QueryListener {
    override fun onQueryResult(
        value: Any?,
        e: FirestoreException?
    ) {
        // A snapshot carrying an error, or a null value, is dropped without touching the list,
        // scroll or placeholder.
        if (e == null && value != null) {
            val newMessages = arrayListOf<Message>()
            for (change in (value as QuerySnapshot).p()) {
                if (change.a == 1) {
                    val message = change.b.c<Message>()

                    // Mode 0 (refresh) skips messages that are already listed
                    if (mode != 0 || fragment.messageList.contains(message).not()) {
                        newMessages.add(message)
                    }
                }
            }

            // The batch is reversed before appending, so it lands in the opposite order from the
            // snapshot's changes.
            newMessages.reverse()
            fragment.messageAdapter.messages.apply {
                val oldSize = size
                // The old size is captured before adding, so the range passed on starts at the
                // first new item.
                addAll(newMessages)
                fragment.messageAdapter.e(oldSize, newMessages.size)
            }

            if (value.size() > 0) {
                val lastDocument = DateUtils.h(
                    value, 1, value.v()
                )
            }

            if (mode == 0) {
                fragment.messageAdapter.d()
            }
            // Scrolling and the placeholder update run after every accepted snapshot, even one
            // that added nothing.
            fragment.scrollToBottom()
            fragment.updatePlaceholder()
        }
    }
}

package app.chat

import app.adapters.MessageAdapter
import app.util.DateUtils
import psycho.wids.naka.clas.Message

class MessageQueryCallback(private val fragment: ChatFragment, private val flag: Int) : t3.i_2<t3.x_2> {
    
    override fun a(snapshot: t3.x_2?, e: t3.p_2?) {
        if (e == null && snapshot != null) {
            val addedMessages: MutableList<Message> = ArrayList()
            // Only changes of type 1 are collected; other change types leave the adapter
            // untouched.
            for (dc: t3.c_2 in snapshot.p()) if (dc.a == 1) {
                val message: Message = dc.b.c() as Message
                // Flag 0 skips messages that are already listed
                if (flag != 0 || !fragment.messageList.contains(message)) addedMessages.add(message)
            }
            // Reversed so the batch is appended in the opposite of snapshot order.
            addedMessages.reverse()
            val messageAdapter: MessageAdapter = fragment.socialMediaAdapter!!
            val currentSize: Int = messageAdapter.messages!!.size
            messageAdapter.messages!!.addAll(addedMessages)
            // Notifies only the appended range, starting at the size before the append.
            messageAdapter.e(currentSize, addedMessages.size)
            if (snapshot.size() > 0) {
                val lastDocument: t3.h = DateUtils.documentAt(snapshot, 1, snapshot.v()) as t3.h
            }
            // With flag 0 the whole adapter is also notified after the range update.
            if (flag == 0) messageAdapter.d()
            // Scrolling and placeholder refresh run on every successful snapshot, even with no new
            // messages.
            fragment.scrollToBottom()
            fragment.updatePlaceholder()
        }
    }
    
}

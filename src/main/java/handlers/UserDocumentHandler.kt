package handlers

import app.poll.UsernameFragment
import com.google.firebase.firestore.DocumentSnapshot
import psycho.wids.naka.main.HomeAct

/**
 * Kind 4, the users/<uid> document: with a username Home goes on to the chats and the poll;
 * without one the username dialog asks for it.
 */
class UserDocumentHandler(private val activity: HomeAct, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(document: Any?) {
        // A missing document and a missing field both give null, so both ask for a username.
        val username = (document as DocumentSnapshot).getString("username")
        if (username != null) {
            activity.currentUsername = username
            activity.loadVotes()
        } else {
            // The tag "username" is how the dialog is found in the fragment manager.
            UsernameFragment().show(activity.supportFragmentManager, "username")
        }
    }
}

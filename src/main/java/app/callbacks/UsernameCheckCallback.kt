package app.callbacks

import app.poll.UsernameFragment
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Kind 5, the usernames/<name> document: a taken name keeps OK disabled with an error on the
 * field; a free one enables OK.
 */
class UsernameCheckCallback(private val fragment: UsernameFragment, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(document: Any?) {
        // The cast throws for anything but a DocumentSnapshot. An absent document means the name
        // is free.
        if ((document as DocumentSnapshot).exists()) {
            fragment.okButton.isEnabled = false
            fragment.usernameEditText.error = "Username is already taken"
        } else {
            // Setting the error to null also removes the field's error icon.
            fragment.okButton.isEnabled = true
            fragment.usernameEditText.error = null
        }
    }
}

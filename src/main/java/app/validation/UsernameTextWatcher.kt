/*
 * Validates text as it is typed, in one of two modes chosen by kind. In SearchView mode, each
 * change only re-applies the submit-button flag. Otherwise the target must be a UsernameFragment,
 * and each edit runs the text through that fragment's pattern and blocked-word list. Only text of
 * at least three characters that passes both checks goes on to a Firestore lookup of the
 * "usernames" document with that name. The outcome of that lookup is handled by
 * UsernameCheckCallback.
 */
package app.validation

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.appcompat.widget.SearchView
import app.callbacks.UsernameCheckCallback
import app.chat.DispatchHandler
import app.listeners.CallbackSuccessListener
import app.poll.UsernameFragment
import java.util.regex.Matcher
import java.util.regex.Pattern

// Kind 0 drives a SearchView; any other kind validates a username field.
class UsernameTextWatcher(private val target: Any, private val kind: Int) : TextWatcher {
    
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
    
    /**
     * For any kind other than 0, typing does nothing here; validation happens after the change.
     */
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            0 -> {
                val view: SearchView = target as SearchView
                // Setting the flag again has the SearchView redraw its buttons for the new query.
                view.isSubmitButtonEnabled = view.isSubmitButtonEnabled
            }
        }
    }
    
    override fun afterTextChanged(editable: Editable?) {
        when (kind) {
            0 -> {}
            else -> {
                val text: String = editable.toString()
                // This cast lets the rest of the branch use target as a UsernameFragment, and
                // throws ClassCastException if the target is of another type.
                target as UsernameFragment
                if (text.length >= 3) {
                    if (text.isEmpty()) {
                        target.okButton.isEnabled = false
                        target.usernameEditText.error = null
                    } else {
                        // The pattern is compiled again on every edit, and matches() requires the
                        // whole text to match, not just part of it.
                        val pattern: Pattern = Pattern.compile(target.usernamePattern)
                        val matcher: Matcher = pattern.matcher(text)
                        if (!matcher.matches()) {
                            target.okButton.isEnabled = false
                            target.usernameEditText.error = "Only letters, numbers, and underscores are allowed"
                        } else {
                            // Blocked words are matched as case-insensitive substrings; with
                            // "admin" blocked, "xAdMinx" is rejected. The return stops at the
                            // first hit, so the Firestore lookup is skipped.
                            for (blockedWord: String in target.blockedWords) if (text.contains(blockedWord, ignoreCase = true)) {
                                target.okButton.isEnabled = false
                                target.usernameEditText.error = "Username contains prohibited words"
                                return
                            }
                            // The button is left as it is here; the lookup result goes to
                            // UsernameCheckCallback through CallbackSuccessListener, and a failure
                            // goes to DispatchHandler.
                            target.firestore.collection("usernames").document(text).get().addOnSuccessListener(CallbackSuccessListener(UsernameCheckCallback(target, 5), 2)).addOnFailureListener(DispatchHandler(6))
                        }
                    }
                } else {
                    // Under three characters the button is always disabled, and an error appears
                    // only on a pattern mismatch: "ab" just disables the button, while "a!" also
                    // shows the message.
                    val pattern: Pattern = Pattern.compile(target.usernamePattern)
                    val matcher: Matcher = pattern.matcher(text)
                    if (!matcher.matches()) {
                        target.okButton.isEnabled = false
                        target.usernameEditText.error = "Only letters, numbers, and underscores are allowed"
                    } else {
                        target.okButton.isEnabled = false
                    }
                }
            }
        }
    }
    
}

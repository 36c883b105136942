package app.listeners

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import androidx.lifecycle.lifecycleScope
import app.chat.ChatFragment
import app.poll.PollFragment
import app.poll.UsernameFragment
import app.signin.signUpFlowCoroutine
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.launch
import psycho.wids.naka.main.HomeAct
import psycho.wids.naka.set.SettingsAct
import psycho.wids.naka.startup.SignUpAct

/**
 * One click listener for several screens; kind picks what a click on target does.
 */
class ScreenClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // An unknown kind does nothing. target must have the type its branch casts to, or the
        // click throws ClassCastException.
        when (kind) {
            // Home's avatar opens the settings
            4 -> {
                val activity = target as HomeAct
                activity.startActivity(Intent(activity, SettingsAct::class.java))
            }
            // The chat's send button: blank input is neither sent nor cleared
            13 -> {
                val fragment = target as ChatFragment
                // The text is trimmed, so surrounding whitespace is never sent.
                val text = fragment.messageInput.text.toString().trim()
                if (text.isNotEmpty()) {
                    fragment.sendMessage(text)
                    fragment.messageInput.text.clear()
                }
            }
            // The username dialog's OK: claims the name, stores it and lets Home go on
            17 -> {
                val fragment = target as UsernameFragment
                val username = fragment.usernameEditText.text.toString()
                // This throws when no user is signed in.
                val uid = FirebaseAuth.getInstance().currentUser!!.uid
                // Neither write is awaited: the dialog closes and the votes load before either is
                // confirmed.
                fragment.firestore.collection("usernames").document(username).set(hashMapOf("uid" to uid))
                // Merge keeps the user document's other fields.
                fragment.firestore.collection("users").document(uid)
                    .set(hashMapOf("username" to username), SetOptions.merge())
                // The activity is read before dismissing, since requireActivity throws once the
                // fragment is detached.
                val home = fragment.requireActivity() as HomeAct
                fragment.dismiss()
                home.currentUsername = username
                home.loadVotes()
            }
            // The poll's vote: records the checked option and clears the poll from votes/<uid>
            18 -> {
                val fragment = target as PollFragment
                val checkedId = fragment.optionsGroup.checkedRadioButtonId
                // When no option is checked, nothing is recorded.
                if (checkedId == View.NO_ID) return
                val option = fragment.optionsGroup.findViewById<RadioButton>(checkedId).text.toString()
                val uid = FirebaseAuth.getInstance().currentUser!!.uid
                // The vote is keyed by uid, so voting again overwrites the earlier choice. The
                // option's label is stored, not its position.
                fragment.database.getReference("polls").child(fragment.currentPollKey)
                    .child("votes").child(uid).setValue(option)
                // Removing the poll from votes/<uid> takes it off the polls the user still has to
                // answer.
                fragment.database.getReference("votes").child(uid).child(fragment.currentPollKey)
                    .removeValue()
            }
            // The sign-up button starts the sign-in flow, bound to the activity's lifecycle
            20 -> {
                val activity = target as SignUpAct
                // lifecycleScope cancels the flow when the activity is destroyed.
                activity.lifecycleScope.launch { signUpFlowCoroutine(activity) }
            }
            // The info dialog's OK closes it
            21 -> (target as AlertDialog).dismiss()
        }
    }
}

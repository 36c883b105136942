/*
 * Finishes the log-out chain in two stages, and the index picks the stage. Stage 0 runs after the
 * messaging token is deleted. It deletes the Firebase installation and sets this class with any
 * other index as the next callback. That later stage clears the DoNotDisturbSettings and
 * MessageSettings preferences and signs out through the activity. It then clears stored
 * credentials in a coroutine. On success it shows a toast and restarts at SignUpAct with the back
 * stack wiped. On failure it shows a toast and logs an error, and the user stays on settings.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import kotlinx.coroutines.launch
import psycho.wids.naka.R
import psycho.wids.naka.set.SettingsAct
import psycho.wids.naka.startup.SignUpAct

class SettingsCompleteListener(private val activity: SettingsAct, private val index: Int) :
    OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        when (index) {
            // A task is always complete when onComplete runs, so this step continues whether the
            // token deletion succeeded or failed.
            0 -> if (task.isComplete) {
                FirebaseInstallations.getInstance().delete()
                    .addOnCompleteListener(SettingsCompleteListener(activity, 1))
            }

            else -> if (task.isComplete) {
                // Local preferences are cleared and sign-out happens before the credential step,
                // so they stay done even if clearing credentials fails later.
                val Settings =
                    activity.getSharedPreferences("DoNotDisturbSettings", Context.MODE_PRIVATE)
                val mSettings =
                    activity.getSharedPreferences("MessageSettings", Context.MODE_PRIVATE)
                val editor = Settings.edit()
                val editor_ = mSettings.edit()
                editor.clear()
                editor.apply()
                editor_.clear()
                editor_.apply()
                activity.auth.signOut()

                val credentialManager = CredentialManager.create(activity)
                // clearCredentialState is a suspend call. Running it in lifecycleScope cancels the
                // work if the activity is destroyed first.
                activity.lifecycleScope.launch {
                    try {
                        credentialManager.clearCredentialState(ClearCredentialStateRequest())
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.log_out_successuful),
                            Toast.LENGTH_SHORT
                        ).show()
                        val intent1 = Intent(activity, SignUpAct::class.java)
                        // NEW_TASK together with CLEAR_TASK replaces the whole task, so pressing
                        // back from sign-up cannot return to settings.
                        intent1.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        activity.startActivity(intent1)
                        activity.finish()
                    } catch (e: ClearCredentialException) {
                        Toast.makeText(activity, activity.getString(R.string.log_out_fail), Toast.LENGTH_SHORT).show()
                        // The log tag and the message both come from string resources; the
                        // exception itself is not logged.
                        Log.e(
                            activity.getString(R.string.safe_socials),
                            activity.getString(R.string.log_out_fail)
                        )
                    }
                }
            }
        }
    }
}

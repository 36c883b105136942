/*
 * Handles clicks on the settings screen. One class serves every button, and an index fixed at
 * construction chooses the action. Indexes 0 to 4 go back, open one of three links taken from
 * string resources, or open the message-duration screen. Every other index starts the log-out
 * chain. That chain deletes the messaging token here and passes the next steps to
 * SettingsCompleteListener.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import psycho.wids.naka.R
import psycho.wids.naka.set.MessageDuraAct
import psycho.wids.naka.set.SettingsAct

class SettingsClickListener(private val activity: SettingsAct, private val index: Int) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        when (index) {
            // This goes through the dispatcher, so any registered back callbacks run before the
            // default back behaviour.
            0 -> activity.onBackPressedDispatcher.onBackPressed()

            // ACTION_VIEW with a URI lets the system choose an app to open it. The call throws if
            // no installed app can handle the link.
            1 -> {
                val url = activity.getString(R.string.privacy_policy_url)
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            }

            2 -> {
                val url1 = activity.getString(R.string.term_of_serv_url)
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url1)
                    )
                )
            }

            3 -> {
                val url2 = activity.getString(R.string.commu_valu_url)
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url2)
                    )
                )
            }

            // This explicit intent opens the duration screen inside the app, where
            // DurationChangeListener stores the choice.
            4 -> activity.startActivity(
                Intent(
                    activity,
                    MessageDuraAct::class.java
                )
            )

            else -> {
                // Log out: drop the messaging token first, the rest follows in the listener
                val task: Task<Void> = FirebaseMessaging.getInstance().deleteToken()
                // Index 0 tells the completion listener to run the installation-deletion step
                // next.
                task.addOnCompleteListener(SettingsCompleteListener(activity, 0))
            }
        }
    }
}

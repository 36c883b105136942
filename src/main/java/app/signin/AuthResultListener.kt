/*
 * Handles the end of a Firebase auth task for SignUpAct. Completion dismisses the loading dialog
 * and passes requestFcmToken the activity's current auth user on success, or null otherwise.
 * Failure dismisses the dialog and shows a short toast.
 */
package app.signin

import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import psycho.wids.naka.startup.SignUpAct

/**
 * OnCompleteListener + OnFailureListener for a Firebase auth task.
 */
class AuthResultListener(
    private val activity: SignUpAct,
    private val type: Int,
) : OnCompleteListener<AuthResult>, OnFailureListener {

    /**
     * The user is read from activity.auth when the task completes. The dialog is dismissed in both
     * branches before requestFcmToken runs.
     */
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val currentUser = activity.auth.currentUser
            activity.loadingDialog.dismiss()
            activity.requestFcmToken(currentUser)
        } else {
            activity.loadingDialog.dismiss()
            activity.requestFcmToken(null)
        }
    }

    override fun onFailure(exception: Exception) {
        // Every type value takes the same steps and shows the same toast.
        when (type) {
            1 -> {
                activity.loadingDialog.dismiss()
                Toast.makeText(activity, activity.getString(2131886181), Toast.LENGTH_SHORT).show()
            }
            else -> {
                activity.loadingDialog.dismiss()
                Toast.makeText(activity, activity.getString(2131886181), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

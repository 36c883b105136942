package ui

import android.widget.Toast
import app.signin.HomeNavigationLambda
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.SetOptions
import psycho.wids.naka.R
import psycho.wids.naka.startup.SignUpAct

/**
 * Kind 11: stores the messaging token with the device fields in users/<uid>, merged, then opens
 * Home; a failed task ends the sign-up with a toast.
 */
class TokenListener(
    private val kind: Int,
    private val activity: SignUpAct,
    private val user: FirebaseUser,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            val fields = hashMapOf(
                "fcmToken" to task.result,
                "manufacturer" to activity.manufacturer,
                "model" to activity.model,
                "sdkVersion" to activity.sdkVersion,
            )
            activity.firestore.collection("users").document(user.uid).set(fields, SetOptions.merge())
                .addOnSuccessListener(HomeNavigationLambda(activity, 0)::invoke)
                .addOnFailureListener { signUpFailed() }
        } else {
            signUpFailed()
        }
    }

    private fun signUpFailed() {
        activity.loadingDialog.dismiss()
        Toast.makeText(activity, activity.getString(R.string.sign_up_failed), Toast.LENGTH_SHORT).show()
    }
}

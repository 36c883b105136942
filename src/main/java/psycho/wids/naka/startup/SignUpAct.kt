/*
 * Handles the sign-up screen and the steps around Google sign-in. onCreate binds the screen,
 * prepares FirebaseAuth, Firestore and a LoadingDialog, and gives the sign-in button a
 * ScreenClickListener. signInWithGoogle turns an ID token into a Firebase credential and reports
 * the outcome to AuthResultListener. requestFcmToken, given a FirebaseUser, asks Firebase
 * Messaging for the device token and passes it to TokenListener together with that user. Both
 * helpers use loadingDialog, so they may only run after onCreate has set it, and onStop dismisses
 * the dialog if it is still showing.
 */
package psycho.wids.naka.startup

import com.google.firebase.auth.GoogleAuthProvider
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import app.listeners.ScreenClickListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import dialogs.LoadingDialog
import holders.SignUpBinding
import psycho.wids.naka.R
import app.signin.AuthResultListener
import ui.TokenListener

/**
 * Sign-up screen: signs in with a Google ID token and then fetches a messaging token for the
 * user.
 */
class SignUpAct : AppCompatActivity() {
    companion object{const val DEFAULT_REQUEST = 0

        /**
         * The loading dialog is shown only if it is not already up, so repeated calls do not show
         * it twice.
         */
        @JvmStatic
        fun signInWithGoogle(act: SignUpAct, idToken: String) {
            // An empty token sends no request, so the loading dialog is dismissed again below.
            if (!act.loadingDialog.isShowing) {act.loadingDialog.show()}
            if (idToken.isNotEmpty()) {
                // Only the ID token is supplied; the access-token argument is null.
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                // Two listeners are attached with codes 0 and 1. The completion listener runs for
                // success and failure alike, while the failure listener runs only when the task
                // fails.
                act.auth.signInWithCredential(credential).addOnCompleteListener(act, AuthResultListener(act, 0)).addOnFailureListener(act, AuthResultListener(act, 1))
            } else act.loadingDialog.dismiss()
        }

        /**
         * Each call builds a fresh dialog from the info_dialog layout, and its OK button gets a
         * ScreenClickListener bound to that dialog.
         */
        @JvmStatic
        fun showInfoDialog(act: SignUpAct) {
            val dialogBuilder = AlertDialog.Builder(act)
            val factory = act.layoutInflater
            val dialogView = factory.inflate(R.layout.info_dialog, null)
            val okButton = dialogView.findViewById<Button>(R.id.ok_button)
            dialogBuilder.setView(dialogView)
            val alertDialog = dialogBuilder.create()
            okButton.setOnClickListener(ScreenClickListener(alertDialog,21))
            val window = alertDialog.window
            // If window is null, the background is left as it is.
            window?.setBackgroundDrawableResource(R.color.info_dialog_background)
            // Because it is cancelable, the dialog can also be dismissed without the OK button.
            alertDialog.setCancelable(true)
            alertDialog.show()
        }
    }
    lateinit var binding: SignUpBinding
    val TAG = "SignACT"
    lateinit var auth: FirebaseAuth
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    val sdkVersion = Build.VERSION.SDK_INT

    lateinit var firestore: FirebaseFirestore
    lateinit var loadingDialog: LoadingDialog

    /**
     * The loading dialog is shown first. With a user, it stays up while the token task runs, since
     * nothing here dismisses it. With null, it is closed again and a sign-up-failed toast appears.
     */
    fun requestFcmToken(user: com.google.firebase.auth.FirebaseUser?) {
        loadingDialog.show()
        if (user != null) {
            // This is a Task for the token, not the token itself; TokenListener receives it when
            // the task completes.
            val fcmToken = FirebaseMessaging.getInstance().token
            fcmToken.addOnCompleteListener(TokenListener(11,
                this,
                user
            ))
        } else {loadingDialog.dismiss(); Toast.makeText(this, getString(R.string.sign_up_failed), Toast.LENGTH_SHORT)
            .show()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val view = layoutInflater.inflate(R.layout.activity_sign_up, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = R.id.google_sign_in_button
        run {
            val button = ViewBindings.findChildViewById<MaterialButton>(view, R.id.google_sign_in_button) ?: return@run
            missingId = R.id.logo
            ViewBindings.findChildViewById<ImageView>(view, R.id.logo) ?: return@run
            missingId = R.id.sign_up_texts
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.sign_up_texts) ?: return@run
            val layout = view as ConstraintLayout
            binding = SignUpBinding(12, layout, button)
            setContentView(layout)

            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main)) { _, insets -> insets }
            auth = FirebaseAuth.getInstance()
            firestore = FirebaseFirestore.getInstance()
            // Once the dialog is created here, signInWithGoogle and requestFcmToken can use it.
            // Calling either of them earlier would hit an uninitialised lateinit.
            loadingDialog = LoadingDialog(this)


            binding.button.setOnClickListener(ScreenClickListener(this, 20))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Dismisses a loading dialog that is still up when the activity leaves the screen, for example
     * while sign-in is pending.
     */
    override fun onStop() {
        super.onStop()
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }
}

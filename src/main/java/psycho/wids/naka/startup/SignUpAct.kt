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
import com.google.android.material.datepicker.l_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import dialogs.LoadingDialog
import holders.SignUpBinding
import psycho.wids.naka.R
import app.signin.AuthResultListener
import ui.TokenListener

/**
 * Sign-up screen: sends a sign-in request by email and then fetches a messaging token for the
 * user.
 */
class SignUpAct : AppCompatActivity() {
    companion object{const val DEFAULT_REQUEST = 0

        @JvmStatic
        fun signInWithEmail(act: SignUpAct, email: String) {
            // An empty email sends no request, so the loading dialog is dismissed again below.
            if (!act.loadingDialog.isShowing) {act.loadingDialog.show()}
            if (email.isNotEmpty()) {
                val actionCodeSettings = GoogleAuthProvider.getCredential(email, null)
                // Completion goes to AuthResultListener with act as the lifecycle owner, so the
                // callback is dropped once the activity stops.
                act.auth.signInWithCredential(actionCodeSettings).addOnCompleteListener(act, AuthResultListener(act, 0)).addOnFailureListener(act, AuthResultListener(act, 1))
            } else act.loadingDialog.dismiss()
        }

        @JvmStatic
        fun showInfoDialog(act: SignUpAct) {
            val dialogBuilder = AlertDialog.Builder(act)
            val factory = act.layoutInflater
            // Inflated with a null parent, so layout parameters on its root are ignored.
            val dialogView = factory.inflate(R.layout.info_dialog, null)
            val okButton = dialogView.findViewById<Button>(R.id.ok_button)
            dialogBuilder.setView(dialogView)
            val alertDialog = dialogBuilder.create()
            okButton.setOnClickListener(l_2(alertDialog,21))
            val window = alertDialog.window
            // Sets the dialog window's background to the given resource in place of the default.
            window?.setBackgroundDrawableResource(2131100462)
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
     * A null user dismisses the loading dialog and shows a failure toast; otherwise the dialog
     * stays up while the token request runs.
     */
    fun requestFcmToken(user: com.google.firebase.auth.FirebaseUser?) {
        loadingDialog.show()
        if (user != null) {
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
        val view = layoutInflater.inflate(2131558432, null, false)
        // Look up the required views; the first one missing is reported by its ID
        var missingId = 2131362026
        // Lookups stop at the first missing view; missingId then names it in the exception below.
        run {
            val button = ViewBindings.findChildViewById<MaterialButton>(view, 2131362026) ?: return@run
            missingId = 2131362048
            ViewBindings.findChildViewById<ImageView>(view, 2131362048) ?: return@run
            missingId = 2131362080
            ViewBindings.findChildViewById<LinearLayout>(view, 2131362080) ?: return@run
            // The root is cast only after the three required views are found.
            val layout = view as ConstraintLayout
            binding = SignUpBinding(12, layout, button)
            setContentView(layout)

            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(2131362087)) { _, insets -> insets }
            auth = FirebaseAuth.getInstance()
            firestore = FirebaseFirestore.getInstance()
            loadingDialog = LoadingDialog(this)


            (binding.button as MaterialButton).setOnClickListener(l_2(this, 20))
            return
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Dismissing here keeps the dialog from outliving the visible activity and leaking its window.
     */
    override fun onStop() {
        super.onStop()
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }
}

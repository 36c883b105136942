package app.signin

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import D1.N1_2
import I1.a_2
import kotlinx.coroutines.launch
import psycho.wids.naka.startup.SignUpAct
import U.r_2

/**
 * When [internetAvailable] is true, shows the loading dialog, builds the [r_2] request and
 * launches [signInCoroutine]; otherwise shows a toast.
 */
suspend fun googleSignInCoroutine(internetAvailable: Boolean, activity: SignUpAct) {
    if (internetAvailable) {
        activity.loadingDialog.show()
        val credentialHelper = N1_2(activity)

        // Google ID option for the server client id
        val serverClientId = activity.getString(2131886207)
        // Fails fast with IllegalArgumentException, leaving the loading dialog shown.
        require(serverClientId.isNotEmpty()) { "serverClientId should not be empty" }
        val googleIdOption = a_2(
            serverClientId,
            null,
            true,
        )

        val request = r_2(listOf(googleIdOption).toList())
        // Launched in the activity's lifecycle scope so the sign-in is cancelled if the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            signInCoroutine(credentialHelper, activity, request)
        }
    } else {
        // No dialog was shown on this path, so nothing needs dismissing.
        Toast.makeText(activity, activity.getString(2131886330), Toast.LENGTH_SHORT).show()
    }
}

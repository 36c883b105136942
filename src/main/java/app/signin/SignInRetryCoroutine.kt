package app.signin

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import D1.N1_2
import psycho.wids.naka.startup.SignUpAct
import U.r_2
import U.s_2

/**
 * Used by [signInCoroutine] for its retry request.
 * Same as [signInCoroutine] but without the retry branch.
 */
suspend fun signInRetryCoroutine(
    credentialHelper: N1_2,
    activity: SignUpAct,
    request: r_2,
) {
    // Same as the first attempt's handler but with no retry branch, so a fourth kind of message
    // only logs.
    fun onSignInError(e: Throwable) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886315))
        val msg = e.message
        when {
            msg != null && msg.contains(activity.getString(2131886321)) ->
                Toast.makeText(activity, activity.getString(2131886316), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886320)) ->
                Toast.makeText(activity, activity.getString(2131886317), Toast.LENGTH_SHORT).show()

            msg != null && msg.contains(activity.getString(2131886322)) ->
                SignUpAct.showInfoDialog(activity)
        }
    }

    // Failures return early, so parsing only runs with a credential.
    val credential: s_2 = try {
        credentialHelper.e(activity, request)
    } catch (e: V.e_2) {
        onSignInError(e)
        return
    } catch (e: I1.d_2) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
        return
    }

    try {
        // The cast to Bundle is not guarded by either catch.
        val googleUser = t1.a_2.l(credential.a.b as Bundle)
        SignUpAct.signInWithEmail(activity, googleUser.c)
    } catch (e: V.e_2) {
        onSignInError(e)
    } catch (e: I1.d_2) {
        activity.loadingDialog.dismiss()
        Log.e(activity.TAG, activity.getString(2131886319))
    }
}

package app.signin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import psycho.wids.naka.startup.SignUpAct

/**
 * Runs [internetCheckCoroutine] on [Dispatchers.IO], then delegates to
 * [googleSignInCoroutine] on the main thread.
 */
suspend fun signUpFlowCoroutine(activity: SignUpAct) {
    // The blocking network check must stay off the main thread.
    val internetAvailable = withContext(Dispatchers.IO) {
        internetCheckCoroutine(activity)
    }
    // Dialog and toast calls in the next step need the main thread.
    withContext(Dispatchers.Main) {
        googleSignInCoroutine(internetAvailable, activity)
    }
}

/*
 * Turns the provider's callback into a coroutine result: the caller suspends with this
 * continuation, and whichever callback comes first decides what it gets.
 */
package callbacks

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Resumes a suspended getCredential with the provider's response, or fails it with the provider's error. */
class GetCredentialCallback(private val continuation: CancellableContinuation<Any?>) :
    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    /**
     * Only a waiting continuation is resumed, so a result after cancellation or a second delivery
     * is dropped.
     */
    override fun onResult(result: GetCredentialResponse) {
        if (continuation.isActive) continuation.resume(result)
    }

    override fun onError(e: GetCredentialException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }
}

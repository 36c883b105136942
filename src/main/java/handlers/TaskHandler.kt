package handlers

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Kind 27: resumes a suspended clearCredential when the provider has cleared, or fails it with the provider's
 * error. Kind 23 (no continuation) is only handed to the runtime's scheduler as one of its parts.
 */
class TaskHandler(private val continuation: CancellableContinuation<Any?>?, val kind: Int) :
    CredentialManagerCallback<Void?, ClearCredentialException> {
    /**
     * This is for kind 23. Its callbacks must not be invoked, since the continuation is null and
     * they would throw.
     */
    constructor(kind: Int) : this(null, kind)

    override fun onResult(result: Void?) {
        // A coroutine already cancelled or resumed ignores the late result.
        if (continuation!!.isActive) continuation.resume(result)
    }

    override fun onError(e: ClearCredentialException) {
        if (continuation!!.isActive) continuation.resumeWithException(e)
    }
}

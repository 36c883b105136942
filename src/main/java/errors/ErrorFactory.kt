package errors

import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException

/**
 * Any template that is not a create exception, of whatever type, yields a get exception.
 */
object ErrorFactory {
    /** A DOM exception of the same kind as the template (a create or a get one) that carries the given error. */
    @JvmStatic
    fun create(domError: DomError, message: String?, template: Exception): Exception =
        if (template is CreatePublicKeyCredentialDomException) CreatePublicKeyCredentialDomException(domError, message)
        else GetPublicKeyCredentialDomException(domError, message)
}

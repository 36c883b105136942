package domerror

import androidx.credentials.exceptions.domerrors.*
import androidx.credentials.exceptions.domerrors.UnknownError

/** Every DOM error type, in the order of their names (AbortError = 0 ... WrongDocumentError = 28). */
private val domErrors: List<() -> DomError> = listOf(
    ::AbortError, ::ConstraintError, ::DataCloneError, ::DataError, ::EncodingError, ::HierarchyRequestError,
    ::InUseAttributeError, ::InvalidCharacterError, ::InvalidModificationError, ::InvalidNodeTypeError,
    ::InvalidStateError, ::NamespaceError, ::NetworkError, ::NoModificationAllowedError, ::NotAllowedError,
    ::NotFoundError, ::NotReadableError, ::NotSupportedError, ::OperationError, ::OptOutError,
    ::QuotaExceededError, ::ReadOnlyError, ::SecurityError, ::SyntaxError, ::TimeoutError,
    ::TransactionInactiveError, ::UnknownError, ::VersionError, ::WrongDocumentError,
)

/** The DOM error of the given index in that order. */
fun DomErrorType(kind: Int): DomError = domErrors[kind]()

/** The DOM error of the given type, e.g. "androidx.credentials.TYPE_DATA_CLONE_ERROR". */
fun DomErrorType(type: String): DomError = domErrors.map { it() }.first { it.type == type }

package typecheck

/** Thrown for a type that a conversion does not know; the caller falls back to a generic form. */
class UnsupportedTypeException : Exception()

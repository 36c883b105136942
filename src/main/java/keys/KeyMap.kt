package keys

/** The custom keys of a key store, at most maxEntries of them. */
class KeyMap(val maxEntries: Int)

package keys

/** The key of an entry handed to an EntrySink. */
interface EntryKey

package sinks

import keys.EntryKey

/** Receives entries (a key, its value and an extra argument) one at a time. */
interface EntrySink<V, E> {
    fun addEntry(key: EntryKey?, value: V, extra: E): Any?
}

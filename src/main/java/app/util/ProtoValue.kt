package app.util

import com.google.firebase.Timestamp

/**
 * A Firestore document value as the server-timestamp helpers read it: a string, a timestamp or a map of named
 * values. Like the protocol buffer it stands for, a kind that is not set reads as its default.
 */
class ProtoValue @JvmOverloads constructor(
    private val string: String? = null,
    private val timestamp: Timestamp? = null,
    private val fields: Map<String, ProtoValue>? = null
) {
    fun stringValue(): String = string ?: ""

    /**
     * An unset timestamp reads as the epoch, with zero seconds and zero nanoseconds.
     */
    fun timestampValue(): Timestamp = timestamp ?: Timestamp(0, 0)

    fun mapValue(): MapValue = MapValue(fields.orEmpty())

    class MapValue(private val fields: Map<String, ProtoValue>) {
        // fieldOrNull is for optional fields. fieldOrThrow names the missing field in its
        // exception.
        fun fieldOrNull(name: String): ProtoValue? = fields[name]

        fun fieldOrThrow(name: String): ProtoValue = fields[name] ?: throw IllegalArgumentException(name)
    }
}

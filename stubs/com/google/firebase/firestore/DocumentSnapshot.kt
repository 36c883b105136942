// Stands in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served): a document as it
// was read; fields by name (dotted paths reach into maps), toObject(Class) back into the app's class.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    open val data: Map<String, Any?>?
        get() = fields?.let { copyOf(it) }

    fun contains(field: String): Boolean = lookup(field) != MISSING

    operator fun get(field: String): Any? = lookup(field).takeIf { it != MISSING }

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()

    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { ObjectMapping.deserialize(it, valueType) }

    private inline fun <reified V> typed(field: String): V? {
        val value = get(field) ?: return null
        return value as? V ?: throw RuntimeException(
            "Field '$field' is not a ${V::class.java.simpleName}, but a ${value.javaClass.simpleName}"
        )
    }

    private fun lookup(field: String): Any? {
        var node: Any? = fields ?: return MISSING
        for (part in field.split('.')) {
            val map = node as? Map<*, *> ?: return MISSING
            if (!map.containsKey(part)) return MISSING
            node = map[part]
        }
        return node
    }

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode(): Int = reference.hashCode() * 31 + (fields?.hashCode() ?: 0)

    override fun toString(): String = "DocumentSnapshot{key=${reference.path}, data=$fields}"

    internal companion object {
        private val MISSING = Any()

        /** A deep copy, so that a caller changing it leaves the stored document alone. */
        @Suppress("UNCHECKED_CAST")
        fun copyOf(fields: Map<String, Any?>): Map<String, Any?> = ObjectMapping.serialize(fields) as Map<String, Any?>
    }
}

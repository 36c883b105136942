// Stands in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served): a document as it
// was read; fields by name (dotted paths reach into maps), toObject(Class) back into the app's class.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? = lookup(field).takeIf { it != MISSING }

    fun getString(field: String): String? = typed(field)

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

    internal companion object {
        private val MISSING = Any()
    }
}

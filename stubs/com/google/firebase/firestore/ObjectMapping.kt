// Stand-in helper of the Cloud Firestore stand-in (the real SDK's CustomClassMapper does this job): turns the
// app's objects into stored maps (declared non-static fields by name, numbers as Long/Double, Date as Timestamp)
// and stored maps back into objects (no-argument constructor, fields set by name, values converted to the
// field's type). The Realtime Database stand-in uses it too.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object ObjectMapping {

    /** A plain value tree (Map, List, String, Long, Double, Boolean, Timestamp, FieldValue, ...) for [value]. */
    fun serialize(value: Any?): Any? = when (value) {
        // Chars become strings and arrays become lists here, whereas the real SDK's mapper rejects
        // both with an error.
        null, is String, is Boolean, is Timestamp, is FieldValue, is DocumentReference -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Number -> value.toDouble()
        is Char -> value.toString()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { map ->
            for ((k, v) in value) {
                require(k is String) { "Maps with non-string keys are not supported" }
                map[k] = serialize(v)
            }
        }
        is Collection<*> -> value.map { serialize(it) }
        is Array<*> -> value.map { serialize(it) }
        else -> LinkedHashMap<String, Any?>().also { map ->
            for (field in fieldsOf(value.javaClass)) map[field.name] = serialize(field.get(value))
        }
    }

    /** [value] (a stored value tree) as an instance of [type]. */
    fun <T> deserialize(value: Any?, type: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return convert(value, type) as T
    }

    private fun convert(value: Any?, type: Type): Any? {
        val raw = rawClass(type)
        if (value == null) return null
        return when {
            raw == Any::class.java -> value
            raw == String::class.java -> value as? String ?: fail(value, raw)
            raw == java.lang.Boolean::class.java || raw == java.lang.Boolean.TYPE -> value as? Boolean ?: fail(value, raw)
            raw == java.lang.Long::class.java || raw == java.lang.Long.TYPE -> (value as? Number ?: fail(value, raw)).toLong()
            raw == java.lang.Integer::class.java || raw == java.lang.Integer.TYPE -> (value as? Number ?: fail(value, raw)).toInt()
            raw == java.lang.Double::class.java || raw == java.lang.Double.TYPE -> (value as? Number ?: fail(value, raw)).toDouble()
            raw == java.lang.Float::class.java || raw == java.lang.Float.TYPE -> (value as? Number ?: fail(value, raw)).toFloat()
            raw == java.lang.Short::class.java || raw == java.lang.Short.TYPE -> (value as? Number ?: fail(value, raw)).toShort()
            raw == Timestamp::class.java -> when (value) {
                is Timestamp -> value
                is Date -> Timestamp(value)
                else -> fail(value, raw)
            }
            raw == Date::class.java -> when (value) {
                is Timestamp -> value.toDate()
                is Date -> value
                else -> fail(value, raw)
            }
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, raw)
            Collection::class.java.isAssignableFrom(raw) -> {
                val element = typeArgument(type, 0)
                (value as? List<*> ?: fail(value, raw)).mapTo(ArrayList()) { convert(it, element) }
            }
            Map::class.java.isAssignableFrom(raw) -> {
                val element = typeArgument(type, 1)
                val map = value as? Map<*, *> ?: fail(value, raw)
                LinkedHashMap<String, Any?>().also { out -> for ((k, v) in map) out[k as String] = convert(v, element) }
            }
            raw.isInstance(value) -> value
            value is Map<*, *> -> toBean(value, raw)
            else -> fail(value, raw)
        }
    }

    private fun toBean(map: Map<*, *>, cls: Class<*>): Any {
        val constructor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(
                "Could not deserialize object. Class ${cls.name} does not define a no-argument constructor."
            )
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        val fields = fieldsOf(cls).associateBy { it.name }
        for ((name, v) in map) {
            val field = fields[name] ?: continue // properties the class does not have are ignored
            val converted = convert(v, field.genericType)
            if (converted != null || !field.type.isPrimitive) field.set(instance, converted)
        }
        return instance
    }

    private fun fieldsOf(cls: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                val m = f.modifiers
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic || '$' in f.name) continue
                if (fields.none { it.name == f.name }) {
                    f.isAccessible = true
                    fields.add(f)
                }
            }
            c = c.superclass
        }
        return fields
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.firstOrNull() ?: Any::class.java)
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private fun fail(value: Any, cls: Class<*>): Nothing =
        throw RuntimeException("Failed to convert value of type ${value.javaClass.name} to ${cls.simpleName}")
}

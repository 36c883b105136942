// Stands in for com.google.firebase.firestore.Query (firebase-firestore is not served): the documents of one
// collection that pass its filters (whereGreaterThanOrEqualTo), in its order (orderBy, then document id). get()
// reads them once; addSnapshotListener tells the listener at once of the matching documents (all ADDED) and
// afterwards, inside each later write, of every document that enters, changes in or leaves the results.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Filter>,
    private val orders: List<Order>
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val value: Any)

    internal class Order(val field: String, val direction: Direction)

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val bound = if (value is Date) Timestamp(value) else ObjectMapping.serialize(value)!!
        return Query(firestore, collectionPath, filters + Filter(field, bound), orders)
    }

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + Order(field, direction))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.firstSnapshot(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)

    /** Whether a document with these fields is in the results. */
    internal fun matches(fields: Map<String, Any?>): Boolean =
        filters.all { filter ->
            val value = valueAt(fields, filter.field)
            value !== ABSENT && typeOrder(value) == typeOrder(filter.value) && compareValues(value, filter.value) >= 0
        } && effectiveOrders().all { valueAt(fields, it.field) !== ABSENT }

    internal fun comparator(): Comparator<QueryDocumentSnapshot> {
        val orders = effectiveOrders()
        val last = orders.lastOrNull()?.direction ?: Direction.ASCENDING
        return Comparator { a, b ->
            for (order in orders) {
                val c = compareValues(valueAt(a.fields!!, order.field), valueAt(b.fields!!, order.field))
                if (c != 0) return@Comparator if (order.direction == Direction.DESCENDING) -c else c
            }
            val c = a.id.compareTo(b.id)
            if (last == Direction.DESCENDING) -c else c
        }
    }

    /** The explicit orders; with none, an inequality filter's field orders the results, as on the server. */
    private fun effectiveOrders(): List<Order> =
        if (orders.isEmpty() && filters.isNotEmpty()) listOf(Order(filters.first().field, Direction.ASCENDING)) else orders

    internal companion object {
        private val ABSENT = Any()

        fun valueAt(fields: Map<String, Any?>, field: String): Any? {
            var node: Any? = fields
            for (part in field.split('.')) {
                val map = node as? Map<*, *> ?: return ABSENT
                if (!map.containsKey(part)) return ABSENT
                node = map[part]
            }
            return node
        }

        /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, references, lists, maps. */
        fun typeOrder(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            is DocumentReference -> 5
            is List<*> -> 6
            is Map<*, *> -> 7
            else -> 8
        }

        fun compareValues(a: Any?, b: Any?): Int {
            val byType = typeOrder(a).compareTo(typeOrder(b))
            if (byType != 0) return byType
            // Here NaN sorts above every number, strings order by UTF-16 units and all maps
            // compare equal; Firestore puts NaN first, orders strings by UTF-8 bytes and compares
            // maps by content.
            return when (a) {
                is Boolean -> a.compareTo(b as Boolean)
                is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Timestamp -> a.compareTo(b as Timestamp)
                is String -> a.compareTo(b as String)
                is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
                is List<*> -> {
                    val other = b as List<*>
                    for (i in 0 until minOf(a.size, other.size)) {
                        val c = compareValues(a[i], other[i])
                        if (c != 0) return c
                    }
                    a.size.compareTo(other.size)
                }
                else -> 0
            }
        }
    }
}

// Stand-in for Firebase Realtime Database, which no registry serves: one in-memory tree per
// process, with the references, queries, listeners and snapshots that the app calls.
package com.google.firebase.database

import com.google.gson.Gson
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    internal val root = TreeMap<String, Any?>()
    internal val registrations = ArrayList<Registration>()
    private var lastPushTime = 0L

    fun getReference() = DatabaseReference(this, emptyList())

    fun getReference(path: String) = getReference().child(path)

    internal fun valueAt(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun set(path: List<String>, value: Any?) {
        var node: MutableMap<String, Any?> = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? MutableMap<String, Any?> ?: TreeMap<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    /** Keys start with the time, so that they sort in the order in which they were pushed. */
    internal fun pushKey(): String {
        lastPushTime = maxOf(System.currentTimeMillis(), lastPushTime + 1)
        return String.format("-%013d", lastPushTime)
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

class DatabaseException(message: String) : RuntimeException(message)

class DatabaseError(val message: String) {
    fun toException() = DatabaseException(message)
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(dataSnapshot: DataSnapshot)
    fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(databaseError: DatabaseError)
}

class DataSnapshot internal constructor(val key: String?, internal val value: Any?) {
    /** Children by key, as the tree keeps them. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    fun exists() = value != null

    /**
     * Values pass through Gson, so whole numbers read into a Map come back as Double, where
     * Firebase gives Long.
     */
    fun <T> getValue(valueType: Class<T>): T? = value?.let { gson.fromJson(gson.toJsonTree(it), valueType) }

    private companion object {
        val gson = Gson()
    }
}

/** A child listener on a query; it hears what differs each time the tree is written. */
internal class Registration(val query: Query, val listener: ChildEventListener) {
    private var shown = emptyList<DataSnapshot>()

    fun update() {
        val now = query.children()
        val old = shown.associateBy { it.key }
        val keys = now.map { it.key }.toSet()
        shown.filter { it.key !in keys }.forEach { listener.onChildRemoved(it) }
        now.forEachIndexed { i, snapshot ->
            val previous = if (i == 0) null else now[i - 1].key
            val before = old[snapshot.key]
            if (before == null) listener.onChildAdded(snapshot, previous)
            else if (before.value != snapshot.value) listener.onChildChanged(snapshot, previous)
        }
        shown = now
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderChild: String? = null,
    private val endKey: String? = null,
    private val limit: Int? = null
) {
    fun orderByChild(path: String) = Query(database, this.path, path, endKey, limit)

    fun orderByKey() = Query(database, path, null, endKey, limit)

    /** Ends at the given key; the app uses it after orderByKey. */
    fun endAt(value: String) = Query(database, path, orderChild, value, limit)

    fun limitToLast(limit: Int) = Query(database, path, orderChild, endKey, limit)

    internal fun children(): List<DataSnapshot> {
        val all = (database.valueAt(path) as? Map<*, *>)?.map { DataSnapshot(it.key as String, copy(it.value)) } ?: emptyList()
        // Children whose order value is a string sort before those with a number here; Firebase
        // puts numbers first.
        val ordered = all.sortedWith(compareBy<DataSnapshot>(
            { (childOf(it) as? Number)?.toDouble() }, { childOf(it) as? String }, { it.key }))
            .filter { endKey == null || it.key!! <= endKey }
        return if (limit == null) ordered else ordered.takeLast(limit)
    }

    private fun childOf(snapshot: DataSnapshot) = orderChild?.let { (snapshot.value as? Map<*, *>)?.get(it) }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        val registration = Registration(this, listener)
        database.registrations.add(registration)
        registration.update()
        return listener
    }

    /** Removes the listener from every query at this place. */
    fun removeEventListener(listener: ChildEventListener) {
        database.registrations.removeAll { it.listener == listener && it.query.path == path }
    }

    /**
     * Does nothing, unlike Firebase, which keeps this location's data synced in its local cache.
     */
    fun keepSynced(keepSynced: Boolean) {}

    /** A copy that later writes don't change: empty maps become nothing, ServerValue.TIMESTAMP the time. */
    internal fun copy(value: Any?): Any? = when (value) {
        // The client's clock fills in ServerValue.TIMESTAMP here; Firebase fills it in on the
        // server.
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Map<*, *> -> value.entries.mapNotNull { entry -> copy(entry.value)?.let { entry.key as String to it } }
            .toMap(TreeMap<String, Any?>()).takeIf { it.isNotEmpty() }
        else -> value
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun getKey(): String? = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun push() = child(database.pushKey())

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        // The listener runs at once on the calling thread, unlike Firebase, which delivers the
        // result later on the main thread.
        listener.onDataChange(DataSnapshot(getKey(), copy(database.valueAt(path))))
    }

    /** Sets each child (a key may be a path; null deletes), then tells every listener. */
    fun updateChildren(update: Map<String, Any?>) {
        for ((key, value) in update) database.set(child(key).path, copy(value))
        database.registrations.toList().forEach { it.update() }
    }
}

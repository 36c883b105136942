/*
 * Acts as one of several unrelated helpers depending on which constructor built it, recorded in
 * kind: a preference-backed token cache, a messaging auto-init flag reader, a disk cache entry
 * editor, a linked-list string builder for toString output, a listener record, a garbage
 * collection scheduler, or an atomic key store holder. The four generic fields owner, key, value
 * and flag change meaning per kind, and each method casts them to the types of one kind, so
 * calling it on an instance of another kind fails with ClassCastException. commit, abort and
 * newSink lock on the owning DiskCache, while the auto-init methods use this object's monitor.
 */
package app.account

import android.content.pm.PackageManager
import async.Holder
import async.TimerId
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.messaging.FirebaseMessaging
import common.BoundTask
import common.ChangeHandler
import common.KeyStore
import disk.CacheEntry
import disk.DiskCache
import disk.EditorSink
import com.google.firebase.DataCollectionDefaultChange
import com.google.firebase.events.Subscriber
import gc.CollectionSource
import gc.GarbageCollector
import gc.Scheduler
import helpers.AlwaysShownHolder
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import keys.KeyMap
import listen.ListenOptions
import listeners.ListenerHandle
import query.QueryTarget
import okio.Okio
import okio.Sink

class CacheEditor: Scheduler {
    @JvmField
    var owner: Any? = null
    @JvmField
    val key: Any?
    @JvmField
    var value: Any? = null
    @JvmField
    var flag = false
    /**
     * Set only by constructors: 0 token, 1 key store, 2 auto-init, 3 disk editor, 4 string
     * builder, 5 listener, 6 garbage collection; toString is the only method here that reads it.
     */
    @JvmField
    val kind: Int

    constructor(init: KeyStore, fork: Boolean) {
        kind = 1
        owner = init
        value = AtomicReference<Any?>(null)
        flag = fork
        // The key map starts with capacity 8192 when fork is true and 1024 otherwise, unmarked;
        // value starts as an AtomicReference holding null.
        key = AtomicMarkableReference<Any?>(KeyMap(if (fork) 8192 else 1024), false)
    }

    constructor(store: PreferenceStore, key: String?) {
        kind = 0
        owner = store
        // Rejects a null or empty key up front, since getToken and setToken use it as the
        // preference name.
        Preconditions.checkNotEmpty(key)
        this.key = key
    }

    constructor(cache: DiskCache, entry: CacheEntry) {
        kind = 3
        owner = cache
        key = entry
        // A readable entry needs no tracking, so value stays null; otherwise one slot per cache
        // value records which indices newSink has opened.
        value = if (entry.readable) null else BooleanArray(cache.valueCount)
    }

    /**
     * Marks the editor done whether or not it is still the entry's current editor, so a second
     * abort or commit throws IllegalStateException; completeEdit with false runs only for the
     * current editor.
     */
    fun abort() = synchronized(owner as DiskCache) {
        if (flag) throw IllegalStateException()
        if ((key as CacheEntry).currentEditor == this)
            (owner as DiskCache).completeEdit(this, false)
        flag = true
    }

    /**
     * Same single-use rule as abort, but completes the edit with true.
     */
    fun commit() = synchronized(owner as DiskCache) {
        if (flag) throw IllegalStateException()
        if ((key as CacheEntry).currentEditor == this)
            (owner as DiskCache).completeEdit(this, true)
        flag = true
    }

    fun putBoolean(key: String?, booleanValue: Boolean) {
        // Booleans and longs are stored in their string form through putString.
        putString(key, booleanValue.toString());
    }

    fun putString(key: String?, data: String?) {
        // Appends after the tail node held in owner and advances owner to the new node, while
        // value keeps the head; an AlwaysShownHolder is printed by toString even when its value is
        // null and nulls are omitted.
        val holder: Holder = AlwaysShownHolder(27)
        (owner as Holder).next = holder
        owner = holder
        holder.value = data
        holder.name = key
    }

    fun putLong(key: String?, data: Long) {
        putString(key, data.toString());
    }

    fun deleteFiles() {
        val entry = key as CacheEntry
        // Does nothing once another editor has taken over the entry.
        if (entry.currentEditor != this) return
        for (i in 0 until (owner as DiskCache).valueCount) {
            // A failed delete is ignored so the remaining dirty files are still tried.
            try {
                (owner as DiskCache).fileSystem.delete(entry.dirtyFiles[i])
            }
            catch (e: IOException) {}
        }
        // Once detached, later commit and abort skip completeEdit and newSink hands out a
        // discarding sink.
        entry.currentEditor = null
    }

    fun addEntry(data: Any?, key: String?) {
        // Unlike putString, a plain Holder is used, so a null value here is left out of toString
        // when flag is true.
        val holder = Holder(27)
        (owner as Holder).next = holder
        owner = holder
        holder.value = data
        holder.name = key
    }

    @Synchronized
    fun ensureInitialized() {
        // Runs once; afterwards value holds the resolved setting, which may be null.
        if (flag) return

        value = readAutoInitMetadata()
        // With no saved or manifest setting, subscribes a handler for data collection default
        // changes; isAutoInitEnabled then falls back to that default.
        if (value == null) {
            val handler = ChangeHandler(18)
            val bus = key as Subscriber
            bus.subscribe(DataCollectionDefaultChange::class.java, handler)
        }

        flag = true
    }

    fun readAutoInitMetadata(): Boolean? {
        val firebaseApp = (owner as FirebaseMessaging).firebaseApp

        val context = firebaseApp.applicationContext
        val sharedPreferences =
            context.getSharedPreferences("com.google.firebase.messaging", 0)
        // A value saved in preferences takes precedence over the manifest meta-data.
        if (sharedPreferences.contains("auto_init")) {
            return sharedPreferences.getBoolean("auto_init", false)
        }
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                if (applicationInfo != null
                    && applicationInfo.metaData != null
                    && applicationInfo.metaData.containsKey("firebase_messaging_auto_init_enabled")
                ) {
                    return applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled")
                }
            }
        } catch (unused: PackageManager.NameNotFoundException) {
        }
        // Null means neither preferences nor manifest set the flag, including when the package
        // lookup fails.
        return null
    }

    override fun start() {
        // A size limit of -1 means nothing is scheduled.
        if ((owner as GarbageCollector).params.cacheSizeBytes == -1L) return

        // flag selects the repeat delay instead of the initial one.
        val delay = if (flag) GarbageCollector.REPEAT_DELAY else GarbageCollector.INITIAL_DELAY

        (key as Holder).enqueueAfterDelay(TimerId.GARBAGE_COLLECTION, delay, BoundTask(this, 22))
    }

    /**
     * Observe whether the data source is set up for automatic data collection
     */
    @Synchronized
    fun isAutoInitEnabled(): Boolean {
        ensureInitialized()
        // A null value, meaning no explicit setting, defers to the app-wide data collection
        // default.
        return (value as Boolean?) ?: (owner as FirebaseMessaging).firebaseApp.isDataCollectionDefaultEnabled()
    }

    fun getToken(): String? {
        // Loads from preferences once; a missing key caches null, and because flag is already true
        // it is not read again.
        if (!flag) {
            flag = true
            value = (owner as PreferenceStore).getPreferences().getString(key as String, null)
        }
        return value as String?
    }

    fun setToken(data: String?) {
        (owner as PreferenceStore).getPreferences().edit().putString(key as String, data).apply()
        this.value = data
    }

    /**
     * Return a sink that writes to the file for `index`.
     */
    fun newSink(index: Int): Sink {
        synchronized(owner as DiskCache) {
            if (flag) throw IllegalStateException()

            val entry = key as CacheEntry
            if (entry.currentEditor != this)
                return Okio.blackhole()  // Return a stub entry to drain.

            // For a new entry, records that this index was written.
            if (!entry.readable) {
                (value as BooleanArray)[index] = true
            }
            val file = entry.dirtyFiles[index]
            val streamSink = try {
                try {
                    // append is false, so any earlier dirty content is truncated.
                    val stream = FileOutputStream(file, false)
                    Okio.sink(stream)
                } catch (e: FileNotFoundException) {
                    // On the first failure the parent directories are created and the open is
                    // retried once; if that fails too, the outer catch applies.
                    file.parentFile!!.mkdirs()
                    val stream = FileOutputStream(file, false)
                    Okio.sink(stream)
                }
            } catch (e: FileNotFoundException) {
                return Okio.blackhole()  // We cannot write to this file, don't bother.
            }
            return EditorSink(this, streamSink, 1)
        }
    }

    override fun toString(): String {
        when (kind) {
            // Only the string builder kind formats its list; every other kind uses the default
            // Object string.
            4 -> {
                val omitNullValues = flag
                val stringBuilder = StringBuilder(32)
                stringBuilder.append(key as String?)
                stringBuilder.append('{')
                var separator = ""
                var holder = (value as Holder).next as Holder?
                while (holder != null) {
                    val entryValue = holder.value
                    // With flag true, plain holders with null values are skipped; e.g. class Foo
                    // with addEntry(null, "a") then putLong("b", 5) gives Foo{a=null, b=5}, or
                    // Foo{b=5} when flag is true.
                    if (holder is AlwaysShownHolder || entryValue != null || !omitNullValues) {
                        stringBuilder.append(separator)
                        val name = holder.name as String?
                        if (name != null) {
                            stringBuilder.append(name)
                            stringBuilder.append('=')
                        }
                        // Wrapping the value in a one-element array lets deepToString handle
                        // primitive and nested arrays alike: an int array 1, 2 yields [[1, 2]],
                        // and dropping the first and last characters leaves [1, 2].
                        if (entryValue != null && entryValue.javaClass.isArray) {
                            val deepToString = Arrays.deepToString(arrayOf<Any?>(entryValue))
                            stringBuilder.append(deepToString, 1, deepToString.length - 1)
                        } else {
                            stringBuilder.append(entryValue)
                        }
                        // The separator is set only after an entry is printed, so skipped holders
                        // never leave a stray comma.
                        separator = ", "
                    }
                    holder = holder.next as Holder?
                }
                return stringBuilder.append('}').toString()
            }
        }
        return super.toString()
    }

    /**
     * Listener record: target in key, options in value, listener handle in owner and raised in
     * flag.
     */
    constructor(target: QueryTarget, options: ListenOptions, listener: ListenerHandle, raised: Boolean) {
        kind = 5
        key = target
        value = options
        owner = listener
        flag = raised
    }

    /**
     * The queue in key is what start schedules on; flag starts false, so start uses the initial
     * delay.
     */
    constructor(collector: GarbageCollector, queue: Holder, source: CollectionSource) {
        kind = 6
        owner = collector
        flag = false
        key = queue
        value = source
    }

    constructor(className: String?) {
        kind = 4
        // One sentinel node is both head in value and tail in owner; toString starts from its next
        // node, so the sentinel itself is never printed.
        val head = Holder(27)
        value = head
        owner = head
        flag = false
        key = className
    }

    /**
     * value stays null and flag false until ensureInitialized resolves the setting.
     */
    constructor(messaging: FirebaseMessaging, subscriber: Subscriber) {
        kind = 2
        owner = messaging
        this.key = subscriber
    }
}

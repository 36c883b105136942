package app.helpers

import android.os.Looper
import app.account.CacheEditor
import app.account.PreferenceStore
import async.Holder
import com.google.firebase.DataCollectionDefaultChange
import com.google.firebase.events.EventHandler
import com.google.firebase.events.Subscriber
import com.google.firebase.messaging.FirebaseMessaging
import disk.CacheEntry
import disk.DiskCache
import gc.CollectionSource
import gc.GarbageCollector
import host.Host
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import okio.Okio
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CacheEditorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.prepare()
        FirebaseMessaging.resetForTests()
    }

    @Test
    fun tokenStoreKeepsTheToken() {
        val store = PreferenceStore(context, "tokens")
        CacheEditor(store, "fcm").setToken("t1")
        assertEquals("t1", CacheEditor(store, "fcm").getToken())
        assertNull(CacheEditor(store, "other").getToken())
        assertThrows(IllegalArgumentException::class.java) { CacheEditor(store, "") }
    }

    @Test
    fun autoInitFollowsTheSettingOrTheAppDefault() {
        val subscribed = ArrayList<Class<*>>()
        val bus = object : Subscriber {
            override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventHandler<in T>) {}
            override fun <T> subscribe(type: Class<T>, handler: EventHandler<in T>) { subscribed.add(type) }
            override fun <T> unsubscribe(type: Class<T>, handler: EventHandler<in T>) {}
        }
        val messaging = FirebaseMessaging.getInstance()
        val prefs = messaging.firebaseApp.applicationContext.getSharedPreferences("com.google.firebase.messaging", 0)
        prefs.edit().clear().commit()
        assertEquals(messaging.firebaseApp.isDataCollectionDefaultEnabled, CacheEditor(messaging, bus).isAutoInitEnabled())
        assertEquals(listOf(DataCollectionDefaultChange::class.java), subscribed)
        prefs.edit().putBoolean("auto_init", false).commit()
        assertFalse(CacheEditor(messaging, bus).isAutoInitEnabled())
        assertEquals(1, subscribed.size)
    }

    private fun edit(cache: DiskCache, entry: CacheEntry, text: String): CacheEditor {
        val editor = CacheEditor(cache, entry)
        entry.currentEditor = editor
        Okio.buffer(editor.newSink(0)).use { it.writeUtf8(text) }
        return editor
    }

    @Test
    fun diskCacheEditCommittedAndAnotherAborted() {
        val cache = DiskCache(folder.root, 1)
        val entry = CacheEntry(cache, "k")
        edit(cache, entry, "first").commit()
        assertEquals("first", entry.cleanFiles[0].readText())
        assertTrue(entry.readable && !entry.dirtyFiles[0].exists() && entry.currentEditor == null)
        val aborted = edit(cache, entry, "second")
        aborted.abort()
        assertEquals("first", entry.cleanFiles[0].readText())
        assertFalse(entry.dirtyFiles[0].exists())
        assertThrows(IllegalStateException::class.java) { aborted.commit() }
    }

    @Test
    fun diskCacheEditorsThatMayNotWrite() {
        val cache = DiskCache(folder.root, 2)
        val entry = CacheEntry(cache, "n")
        val stale = CacheEditor(cache, entry)
        Okio.buffer(stale.newSink(0)).use { it.writeUtf8("dropped") }
        assertFalse(entry.dirtyFiles[0].exists())
        // A new entry must write every value before it can be committed.
        assertThrows(IllegalStateException::class.java) { edit(cache, entry, "one of two").commit() }
        assertTrue(entry.currentEditor == null && !entry.readable && !entry.dirtyFiles[0].exists())
        val editor = edit(cache, entry, "x")
        editor.deleteFiles()
        assertTrue(entry.currentEditor == null && !entry.dirtyFiles[0].exists())
    }

    @Test
    fun toStringOmitsNullValues() {
        val helper = CacheEditor("Point").apply { flag = true }
        helper.addEntry(1, "x")
        helper.addEntry(null, "y")
        helper.putString("z", null)
        helper.addEntry(intArrayOf(1, 2), "xs")
        helper.putBoolean("b", true)
        helper.addEntry("unnamed", null)
        assertEquals("Point{x=1, z=null, xs=[1, 2], b=true, unnamed}", helper.toString())
        assertEquals("P{y=null}", CacheEditor("P").apply { addEntry(null, "y") }.toString())
    }

    @Test
    fun collectionSchedulerRunsAfterItsDelays() {
        var runs = 0
        CacheEditor(GarbageCollector(GarbageCollector.Params(100)), Holder(0), CollectionSource { runs++ }).start()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals(0, runs)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, runs)
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(2, runs)
        CacheEditor(GarbageCollector(GarbageCollector.Params(-1)), Holder(0), CollectionSource { runs += 10 }).start()
        looper.idleFor(Duration.ofMinutes(10))
        assertEquals(4, runs)
    }
}

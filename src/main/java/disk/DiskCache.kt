package disk

import app.account.CacheEditor
import java.io.File
import java.io.IOException
import okhttp3.internal.io.FileSystem
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/**
 * A cache on disk whose entries each hold valueCount files. An edit (CacheEditor kind 3) writes the entry's dirty
 * files; completeEdit publishes them as the clean files when the edit is committed and deletes them when aborted.
 */
class DiskCache @JvmOverloads constructor(
    @JvmField val directory: File,
    @JvmField val valueCount: Int,
    @JvmField val fileSystem: FileSystem = FileSystem.SYSTEM
) {
    @Synchronized
    @Throws(IOException::class)
    fun completeEdit(editor: CacheEditor, success: Boolean) {
        val entry = editor.key as CacheEntry
        // Only the entry's current editor may complete it. Any other editor throws
        // IllegalStateException.
        check(entry.currentEditor == editor)
        // A new entry must have written every value; one whose file vanished is aborted.
        if (success && !entry.readable) {
            for (i in 0 until valueCount) {
                // editor.value holds a written flag for each index. An unset flag means the edit
                // never opened that value.
                if (!(editor.value as BooleanArray)[i]) {
                    editor.abort()
                    throw IllegalStateException("Newly created entry didn't create value for index $i")
                }
                // A written file that no longer exists aborts the edit quietly instead of
                // throwing.
                if (!fileSystem.exists(entry.dirtyFiles[i])) {
                    editor.abort()
                    return
                }
            }
        }
        for (i in 0 until valueCount) {
            val dirty = entry.dirtyFiles[i]
            // Aborting deletes the dirty files. Committing renames each existing one over its
            // clean file, so unwritten indexes keep their old value.
            if (!success) fileSystem.delete(dirty)
            else if (fileSystem.exists(dirty)) fileSystem.rename(dirty, entry.cleanFiles[i])
        }
        // Clearing the editor frees the entry for a new edit. Once readable, the entry stays
        // readable even after a later failed edit.
        entry.currentEditor = null
        entry.readable = entry.readable || success
    }
}

/** One entry of a DiskCache: its clean (published) and dirty (being written) files and its current editor. */
class CacheEntry(cache: DiskCache, @JvmField val key: String) {
    @JvmField
    var readable = false
    @JvmField
    var currentEditor: CacheEditor? = null
    @JvmField
    val cleanFiles = Array(cache.valueCount) { File(cache.directory, "$key.$it") }
    @JvmField
    val dirtyFiles = Array(cache.valueCount) { File(cache.directory, "$key.$it.tmp") }
}

/** Kind 1: a sink of an edit that hides write failures: after the first one it drops the edit's files. */
class EditorSink(private val editor: CacheEditor, delegate: Sink, val kind: Int) : ForwardingSink(delegate) {
    private var hasErrors = false

    override fun write(source: Buffer, byteCount: Long) {
        if (hasErrors) source.skip(byteCount) else guard { super.write(source, byteCount) }
    }

    override fun flush() = guard { super.flush() }

    override fun close() = guard { super.close() }

    private inline fun guard(action: () -> Unit) {
        if (hasErrors) return
        try {
            action()
        } catch (e: IOException) {
            hasErrors = true
            synchronized(editor.owner!!) { editor.deleteFiles() }
        }
    }
}

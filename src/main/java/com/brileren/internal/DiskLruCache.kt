package com.brileren.internal

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * A size-bounded cache of files in one directory, one value per key. A journal file records each
 * entry as it is edited (DIRTY), finished (CLEAN), read (READ) or dropped (REMOVE), so the entries
 * and their last-use order survive a restart. When the values outgrow maxSize, the least recently
 * used entries are deleted.
 */
class DiskLruCache private constructor(private val directory: File, private val maxSize: Long) {

    internal class Entry(val key: String) {
        var length = 0L
        var readable = false
        var currentEditor: Editor? = null

        // Keys longer than a safe file name are stored under their hash.
        private val fileName = if (key.length <= 120) key else SdkUtils.md5Hex(key)

        fun cleanFile(dir: File) = File(dir, "$fileName.0")
        fun dirtyFile(dir: File) = File(dir, "$fileName.0.tmp")
    }

    private val journalFile = File(directory, JOURNAL_FILE)
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    private var journalWriter: BufferedWriter? = null
    private var size = 0L
    private var redundantOpCount = 0

    companion object {
        private const val JOURNAL_FILE = "journal"
        private const val MAGIC = "libcore.io.DiskLruCache"
        private const val CLEAN = "CLEAN"
        private const val DIRTY = "DIRTY"
        private const val REMOVE = "REMOVE"
        private const val READ = "READ"
        private val KEY_PATTERN = Regex("[a-z0-9_-]+")

        /** Opens the cache in directory, creating it when needed. */
        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, maxSize: Int): DiskLruCache {
            require(maxSize > 0) { "maxSize <= 0" }
            val cache = DiskLruCache(directory, maxSize.toLong())
            if (cache.journalFile.exists()) {
                try {
                    cache.readJournal()
                } catch (e: IOException) {
                    cache.deleteContents()
                }
            }
            directory.mkdirs()
            cache.rebuildJournal()
            return cache
        }
    }

    private fun readJournal() {
        val lines = journalFile.readLines(Charsets.UTF_8)
        if (lines.isEmpty() || lines[0] != MAGIC) throw IOException("unexpected journal header")
        for (line in lines.drop(1)) {
            val parts = line.split(" ")
            if (parts.size < 2) throw IOException("unexpected journal line: $line")
            val key = parts[1]
            when (parts[0]) {
                REMOVE -> entries.remove(key)
                DIRTY -> entries.getOrPut(key) { Entry(key) }.currentEditor = Editor(entries.getValue(key))
                CLEAN -> {
                    if (parts.size != 3) throw IOException("unexpected journal line: $line")
                    val entry = entries.getOrPut(key) { Entry(key) }
                    entry.readable = true
                    entry.currentEditor = null
                    entry.length = parts[2].toLongOrNull() ?: throw IOException("unexpected journal line: $line")
                }
                READ -> entries[key]
                else -> throw IOException("unexpected journal line: $line")
            }
        }
        // Edits the journal left open can't be finished: drop their files.
        val iterator = entries.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.currentEditor == null) {
                size += entry.length
            } else {
                entry.currentEditor = null
                entry.dirtyFile(directory).delete()
                entry.cleanFile(directory).delete()
                iterator.remove()
            }
        }
    }

    /** Writes a journal holding only the current entries. */
    private fun rebuildJournal() {
        journalWriter?.close()
        val tmp = File(directory, "$JOURNAL_FILE.tmp")
        BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8)).use { writer ->
            writer.write(MAGIC + "\n")
            for (entry in entries.values) {
                if (entry.currentEditor != null) {
                    writer.write("$DIRTY ${entry.key}\n")
                } else {
                    writer.write("$CLEAN ${entry.key} ${entry.length}\n")
                }
            }
        }
        if (!tmp.renameTo(journalFile)) {
            journalFile.delete()
            if (!tmp.renameTo(journalFile)) throw IOException("can't write $journalFile")
        }
        journalWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(journalFile, true), Charsets.UTF_8))
        redundantOpCount = 0
    }

    private fun journal(line: String) {
        val writer = journalWriter ?: throw IllegalStateException("cache is closed")
        writer.write(line + "\n")
        writer.flush()
    }

    private fun checkKey(key: String) {
        require(KEY_PATTERN.matches(key)) { "keys must match [a-z0-9_-]+: \"$key\"" }
    }

    /** The entry under key, or null when there is none readable. Marks it most recently used. */
    @Synchronized
    @Throws(IOException::class)
    operator fun get(key: String): Snapshot? {
        checkKey(key)
        val entry = entries[key] ?: return null
        if (!entry.readable) return null
        val stream = try {
            FileInputStream(entry.cleanFile(directory))
        } catch (e: FileNotFoundException) {
            // The file was deleted behind the cache's back.
            return null
        }
        redundantOpCount++
        journal("$READ $key")
        if (journalRebuildRequired()) rebuildJournal()
        return Snapshot(stream)
    }

    /** An editor for key, or null while another edit of the same key is in progress. */
    @Synchronized
    @Throws(IOException::class)
    fun edit(key: String): Editor? {
        checkKey(key)
        val entry = entries.getOrPut(key) { Entry(key) }
        if (entry.currentEditor != null) return null
        val editor = Editor(entry)
        entry.currentEditor = editor
        journal("$DIRTY $key")
        return editor
    }

    @Synchronized
    private fun completeEdit(editor: Editor, success: Boolean) {
        val entry = editor.entry
        check(entry.currentEditor === editor)
        val dirty = entry.dirtyFile(directory)
        if (success && dirty.exists()) {
            val clean = entry.cleanFile(directory)
            clean.delete()
            if (!dirty.renameTo(clean)) throw IOException("can't commit $dirty")
            size = size - entry.length + clean.length()
            entry.length = clean.length()
            entry.readable = true
        } else {
            dirty.delete()
        }
        entry.currentEditor = null
        redundantOpCount++
        if (entry.readable) {
            journal("$CLEAN ${entry.key} ${entry.length}")
        } else {
            entries.remove(entry.key)
            journal("$REMOVE ${entry.key}")
        }
        trimToSize()
        if (journalRebuildRequired()) rebuildJournal()
    }

    /** Drops the entry under key; false when it is missing or being edited. */
    @Synchronized
    @Throws(IOException::class)
    private fun remove(key: String): Boolean {
        checkKey(key)
        val entry = entries[key]
        if (entry == null || entry.currentEditor != null) return false
        val file = entry.cleanFile(directory)
        if (file.exists() && !file.delete()) throw IOException("can't delete $file")
        size -= entry.length
        redundantOpCount++
        entries.remove(key)
        journal("$REMOVE $key")
        return true
    }

    /** Deletes least recently used entries until the values fit in maxSize, then syncs the journal. */
    @Synchronized
    @Throws(IOException::class)
    fun flush() {
        trimToSize()
        journalWriter?.flush()
    }

    private fun trimToSize() {
        while (size > maxSize) {
            val eldest = entries.values.firstOrNull { it.currentEditor == null } ?: return
            remove(eldest.key)
        }
    }

    private fun journalRebuildRequired() = redundantOpCount >= 2000 && redundantOpCount >= entries.size

    private fun deleteContents() {
        journalWriter?.close()
        journalWriter = null
        directory.listFiles()?.forEach { it.delete() }
        entries.clear()
        size = 0
    }

    /** A stored value; close it when done reading. */
    class Snapshot internal constructor(private val stream: InputStream) {
        fun getInputStream(index: Int): InputStream {
            require(index == 0) { "one value per entry" }
            return stream
        }

        fun close() {
            try {
                stream.close()
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Writes one entry. Its stream swallows write errors and sets hasErrors, and commit then drops
     * the entry rather than keep a broken file.
     */
    inner class Editor internal constructor(internal val entry: Entry) {
        var hasErrors = false
        private var done = false

        @Throws(IOException::class)
        fun newOutputStream(index: Int): OutputStream {
            require(index == 0) { "one value per entry" }
            synchronized(this@DiskLruCache) {
                check(entry.currentEditor === this) { "edit finished" }
                return ErrorTrackingOutputStream(this, FileOutputStream(entry.dirtyFile(directory)))
            }
        }

        @Throws(IOException::class)
        fun commit() {
            if (done) return
            done = true
            if (hasErrors) {
                completeEdit(this, false)
                remove(entry.key)
            } else {
                completeEdit(this, true)
            }
        }

        @Throws(IOException::class)
        fun abort() {
            if (done) return
            done = true
            completeEdit(this, false)
        }
    }
}

/*
 * Exercises DiskLruCache in a temporary folder. Entries are written through an editor and
 * committed, read back as snapshots, evicted least recently used first once the byte limit is
 * passed, and kept on disk across reopening. It also checks that an open editor locks its key, and
 * that DiskBitmapCache just misses when its folder cannot be made.
 */
package com.brileren.internal

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiskLruCacheTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes value as stream 0 of key. The !! fails the test if edit gives null, as it does while
     * another editor holds the key.
     */
    private fun DiskLruCache.put(key: String, value: String) {
        val editor = edit(key)!!
        editor.newOutputStream(0).use { it.write(value.toByteArray()) }
        editor.commit()
    }

    /**
     * Gives null when the key has no entry; otherwise gives the text of stream 0.
     */
    private fun DiskLruCache.read(key: String): String? {
        val snapshot = this[key] ?: return null
        return snapshot.getInputStream(0).use { String(it.readBytes()) }
    }

    @Test
    fun leastRecentlyUsedEntryIsEvictedAndTheRestSurviveReopening() {
        val dir = folder.newFolder("photos")
        // The limit is 10 bytes: two four-byte values fit (8 bytes), and a third makes 12, so one
        // entry must go.
        val cache = DiskLruCache.open(dir, 10)
        cache.put("a", "aaaa")
        cache.put("b", "bbbb")
        assertEquals("aaaa", cache.read("a"))
        // "b" is now the least recently used; adding "c" passes 10 bytes and drops it.
        cache.put("c", "cccc")
        // Pending state is flushed before the same folder is opened a second time below.
        cache.flush()

        assertNull(cache.read("b"))
        val reopened = DiskLruCache.open(dir, 10)
        assertEquals("aaaa", reopened.read("a"))
        assertEquals("cccc", reopened.read("c"))
        assertNull(reopened.read("b"))
    }

    @Test
    fun anEditIsExclusiveAndAnAbortedOneLeavesNothing() {
        val cache = DiskLruCache.open(folder.newFolder("photos"), 1024)
        val editor = cache.edit("k")!!
        // While an editor is open, a second edit of the same key yields null.
        assertNull(cache.edit("k"))
        editor.newOutputStream(0).use { it.write("partial".toByteArray()) }
        // Aborting discards the partial write, so no entry appears and the key is free to edit
        // again.
        editor.abort()

        assertNull(cache.read("k"))
        assertNotNull(cache.edit("k"))
    }

    @Test
    fun anImageCacheThatCannotOpenMissesAndKeepsNothing() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A plain file named photos in the cache dir sits where the cache folder would be made.
        File(context.cacheDir, "photos").writeText("a file where the cache folder goes")
        val cache = DiskBitmapCache(context, Bitmap.CompressFormat.PNG)
        cache.putBitmap("https://cdn.example/a.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        assertNull(cache.getBitmap("https://cdn.example/a.png"))
    }
}

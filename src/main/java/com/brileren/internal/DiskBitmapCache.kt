package com.brileren.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.android.volley.toolbox.ImageLoader
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

class DiskBitmapCache(context: Context?, compressFormat: Bitmap.CompressFormat) : ImageLoader.ImageCache {

    private var mDiskCache: DiskLruCache? = null
    private var mCompressFormat = Bitmap.CompressFormat.JPEG
    private var mCompressQuality = 70

    init {
        try {
            val diskCacheDir = photosDirectory(context)
            mDiskCache = DiskLruCache.open(diskCacheDir, DISK_CACHE_SIZE)
            mCompressFormat = compressFormat
            // The passed format and full quality apply only once the cache opened.
            mCompressQuality = 100
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * @param context The context to use
     * @return The photos cache directory
     */
    private fun photosDirectory(context: Context?): File {
        val cacheDir = context!!.cacheDir
        return File(cacheDir.path + File.separator + "photos")
    }

    override fun getBitmap(key: String): Bitmap? {
        var bitmap: Bitmap? = null
        var snapshot: DiskLruCache.Snapshot? = null
        try {
            // Keys are lowercased and stripped of every character outside a-z, 0-9, '_' and '-',
            // so "Img/A.png" becomes "imgapng". Keys differing only in case or punctuation share
            // one entry.
            // A cache that failed to open has no entries
            snapshot = mDiskCache?.get(key.lowercase(Locale.getDefault()).replace("[^a-z0-9_-]{1,120}".toRegex(), ""))
            if (snapshot != null) {
                bitmap = BitmapFactory.decodeStream(BufferedInputStream(snapshot.getInputStream(0), IO_BUFFER_SIZE))
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            // A bitmap too large to decode is treated as a cache miss
        } finally {
            snapshot?.close()
        }

        return bitmap
    }

    override fun putBitmap(key: String, data: Bitmap) {
        var out: DiskLruCache.Editor? = null
        try {
            // Must sanitize exactly as getBitmap does, or stored entries are never found again.
            out = mDiskCache?.edit(key.lowercase(Locale.getDefault()).replace("[^a-z0-9_-]{1,120}".toRegex(), ""))
            if (out == null) return
            val os = BufferedOutputStream(out.newOutputStream(0), IO_BUFFER_SIZE)
            // use closes the stream before commit or abort, so the entry is finished only after
            // all bytes are written.
            val compressed = (os.use { data.compress(mCompressFormat, mCompressQuality, it) })
            if (compressed) {
                mDiskCache!!.flush()
                out.commit()
            } else {
                // A failed compress leaves no partial entry behind.
                out.abort()
            }
        } catch (e: IOException) {
            if (out != null) {
                try {
                    out.abort()
                } catch (ignored: IOException) {
                }

            }
        }

    }

    companion object {

        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes.
         */
        private val DISK_CACHE_SIZE = 1024 * 1024 * 10 // 10MB
        private val IO_BUFFER_SIZE = 8 * 1024 // 8KB
    }
}

/*
 * Passes writes, flushes and closes through to a file stream, but catches each IOException and
 * sets hasErrors on the owning DiskLruCache.Editor instead of throwing it, so failures are
 * recorded on the editor rather than seen by the writer.
 */
package com.brileren.internal

import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException

class ErrorTrackingOutputStream(private val owner: DiskLruCache.Editor, out: FileOutputStream) :
		FilterOutputStream(out) {
	override fun close() {
		try {
			out.close()
		} catch (e: IOException) {
			owner.hasErrors = true
		}
	}

	override fun flush() {
		try {
			out.flush()
		} catch (e: IOException) {
			owner.hasErrors = true
		}
	}

	override fun write(buffer: ByteArray, offset: Int, length: Int) {
		try {
			out.write(buffer, offset, length)
		} catch (e: IOException) {
			owner.hasErrors = true
		}
	}

	override fun write(i: Int) {
		try {
			out.write(i)
		} catch (e: IOException) {
			owner.hasErrors = true
		}
	}

}

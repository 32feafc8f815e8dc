/*
 * Wraps the default platform preferences so that each name and value put through it is stored as
 * AES cipher text in Base64, under a random 256-bit key kept in the same store. The constructor
 * fills the shared companion state (the platform store, the key bytes and the key's entry name),
 * which the readers, the Editor and the cipher all use, so an instance must exist before any
 * Editor or lookup. Writers turn numbers and booleans into text before encrypting, and readers
 * parse the decrypted text back. A lookup encrypts the name the same way so it can find the stored
 * entry.
 */
package com.brileren.internal

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences(context: Context?) : SharedPreferences {

	companion object {
		// Private static instance of original SharedPreferences
		private var sPrefs: SharedPreferences? = null

		/**
		 * Raw AES key decoded in init; cipher dereferences it, so nothing can encrypt until the
		 * first constructor has run.
		 */
		private var keyBytes: ByteArray? = null

		/** Name of the stored key entry; the editor's clear() keeps it. */
		private var keyName: String? = null

		/**
		 * AES/CBC with an IV taken from the key, so one text always gives one cipher text: keys
		 * must encrypt alike to be found again.
		 */
		private fun cipher(mode: Int): Cipher {
			val key = keyBytes!!
			// The first 16 bytes of the key's SHA-256 hash fill one AES block, which is the IV
			// size CBC takes.
			val iv = MessageDigest.getInstance("SHA-256").digest(key).copyOf(16)
			val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
			cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
			return cipher
		}

		/**
		 * NO_WRAP keeps the Base64 on one line, so a given input always yields the same
		 * single-line string, usable as a preference name.
		 */
		private fun String.encryptAes(): String =
			Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

		/** Null when the text was not written by encryptAes with the current key. */
		private fun String.decryptAes(): String? = try {
			String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(this, Base64.NO_WRAP)), Charsets.UTF_8)
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * The editor handed out by edit(): keys and values go through encryptAes, numbers and booleans
	 * as their text, and land in the shared platform preferences on commit or apply.
	 */
	class Editor : SharedPreferences.Editor {
		/**
		 * Each Editor batches into its own platform editor on the shared store, and nothing is
		 * written until commit or apply.
		 */
		private val editor: SharedPreferences.Editor = sPrefs!!.edit()

		override fun putString(key: String, value: String?): SharedPreferences.Editor {
			// A null value removes the entry under the encrypted name instead of storing anything.
			if (value == null) editor.remove(key.encryptAes()) else editor.putString(key.encryptAes(), value.encryptAes())
			return this
		}

		override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
			// Members are encrypted one by one into a new set, so getStringSet can decrypt each of
			// them back.
			if (values == null) editor.remove(key.encryptAes())
			else editor.putStringSet(key.encryptAes(), values.mapTo(HashSet()) { it.encryptAes() })
			return this
		}

		/**
		 * For example, putInt("lives", 3) stores the cipher text of "3", which getInt later
		 * decrypts and parses.
		 */
		override fun putInt(key: String, value: Int): SharedPreferences.Editor = putString(key, value.toString())

		override fun putLong(key: String, value: Long): SharedPreferences.Editor = putString(key, value.toString())

		override fun putFloat(key: String, value: Float): SharedPreferences.Editor = putString(key, value.toString())

		override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = putString(key, value.toString())

		override fun remove(key: String): SharedPreferences.Editor {
			editor.remove(key.encryptAes())
			return this
		}

		/** Removes every entry but the stored key, which the data stays readable with. */
		override fun clear(): SharedPreferences.Editor {
			// Stored names are already cipher text, so they are removed as they stand and not
			// passed through encryptAes.
			for (key in sPrefs!!.all.keys) {
				if (key != keyName) editor.remove(key)
			}
			return this
		}

		override fun commit(): Boolean = editor.commit()

		override fun apply() = editor.apply()
	}

	override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
		sPrefs!!.unregisterOnSharedPreferenceChangeListener(listener)
	}

	override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
		sPrefs!!.registerOnSharedPreferenceChangeListener(listener)
	}

	override fun getFloat(key: String, defValue: Float): Float {
		// A missing entry gives the default. Otherwise the decrypted text is parsed, and text that
		// is not a float is rethrown as the ClassCastException that SharedPreferences uses for a
		// wrong type.
		if (sPrefs!!.getString(key.encryptAes(), null) == null) {
			return defValue;
		}
		else {
			try {
				return sPrefs!!.getString(key.encryptAes(), null)!!.decryptAes()!!.toFloat()
			} catch (e: NumberFormatException) {
				throw ClassCastException(e.message)
			}
		}
	}

	/**
	 * Works like getFloat with toInt. A value written by putLong(5000000000) gives "5000000000",
	 * which overflows toInt and surfaces as ClassCastException.
	 */
	override fun getInt(key: String, defValue: Int): Int {
		if (sPrefs!!.getString(key.encryptAes(), null) == null) {
			return defValue;
		}
		else {
			try {
				return sPrefs!!.getString(key.encryptAes(), null)!!.decryptAes()!!.toInt()
			} catch (e: NumberFormatException) {
				throw ClassCastException(e.message)
			}
		}
	}

	override fun getStringSet(key: String, defValues: MutableSet<String>?): Set<String>? {
		if (sPrefs!!.getStringSet(key.encryptAes(), null) == null) {
			return defValues
		}
		else {
			// Each member was encrypted on its own, so each is decrypted on its own into a fresh
			// set.
			val hashSet = HashSet<String>(sPrefs!!.getStringSet(key.encryptAes(), null)!!.size)
			for (string in sPrefs!!.getStringSet(key.encryptAes(), null)!!) {
				hashSet.add(string.decryptAes()!!)
			}
			return hashSet
		}
	}

	override fun contains(key: String): Boolean {
		// This relies on deterministic encryption, because the same name always encrypts to the
		// stored one.
		return sPrefs!!.contains(key.encryptAes())
	}

	override fun edit(): SharedPreferences.Editor {
		return Editor()
	}

	override fun getAll(): MutableMap<String, *> {
		// Values come back as decrypted text, so numbers and booleans appear as strings. A string
		// set maps to null because its toString starts with "[", which is not Base64. Entries
		// whose name does not decrypt are dropped by the empty catch.
		val hashMap = HashMap<String, Any?>(sPrefs!!.all.size)
		for ((key, value) in sPrefs!!.all) {
			try {
				hashMap[key.decryptAes()!!] = value.toString().decryptAes()
			} catch (e: Exception) {
				// empty catch method
			}
		}
		return hashMap
	}
	override fun getBoolean(key: String, defValue: Boolean): Boolean {
		if (sPrefs!!.getString(key.encryptAes(), null) == null) {
			return defValue;
		}
		else {
			try {
				// parseBoolean never throws and is true only for "true" in any case, so a value
				// that fails to decrypt (null) reads as false.
				return java.lang.Boolean.parseBoolean(sPrefs!!.getString(key.encryptAes(), null)!!.decryptAes())
			} catch (e: NumberFormatException) {
				throw ClassCastException(e.message)
			}
		}
	}

	override fun getLong(key: String, defValue: Long): Long {
		if (sPrefs!!.getString(key.encryptAes(), null) == null) {
			return defValue;
		}
		else {
			try {
				return sPrefs!!.getString(key.encryptAes(), null)!!.decryptAes()!!.toLong()
			} catch (e: NumberFormatException) {
				throw ClassCastException(e.message)
			}
		}
	}

	override fun getString(key: String, defValue: String?): String? {
		// A missing entry and an entry that does not decrypt under the current key both yield
		// defValue.
		return sPrefs!!.getString(key.encryptAes(), null)?.decryptAes() ?: defValue
	}

	init {
		// The platform store is taken once per process and shared by every instance, and later
		// constructors reuse it.
		if (sPrefs == null) {
			sPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		}
		try {
			// On first run a new key is generated and committed synchronously, so it is on disk
			// before anything is encrypted with it.
			val deviceKey = context.deriveDeviceKey()
			var value = sPrefs!!.getString(deviceKey, null)
			if (value == null) {
				value = generateAesKey()
				sPrefs!!.edit().putString(deviceKey, value).commit()
			}
			keyBytes = value.decodeBase64()
			keyName = deviceKey
		}
		catch (e: Exception) {
			// Any failure while deriving, creating or decoding the key surfaces as
			// IllegalStateException.
			throw IllegalStateException(e)
		}
	}
}

/** The name the AES key is stored under, derived from this app and device. */
private fun Context?.deriveDeviceKey(): String {
	val context = this!!
	val androidId = SdkUtils.getDeviceIdOrEmpty(context)
	// The package name and id are joined with a colon and hashed, then written as 64 lowercase hex
	// digits, two per byte.
	val digest = MessageDigest.getInstance("SHA-256").digest((context.packageName + ":" + androidId).toByteArray(Charsets.UTF_8))
	return digest.joinToString("") { "%02x".format(it) }
}

/** A new random 256-bit AES key, Base64 encoded. */
private fun generateAesKey(): String {
	val generator = KeyGenerator.getInstance("AES")
	// 256 bits gives a 32-byte key, so cipher runs AES-256.
	generator.init(256)
	return Base64.encodeToString(generator.generateKey().encoded, Base64.NO_WRAP)
}

private fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

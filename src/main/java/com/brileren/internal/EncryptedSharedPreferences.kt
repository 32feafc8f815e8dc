package com.brileren.internal

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.util.HashMap
import java.util.HashSet

/**
 * SharedPreferences wrapper that runs both keys and values through encryptAes/decryptAes before
 * using the default preferences. Numbers and booleans are stored as strings and parsed when read.
 */
class EncryptedSharedPreferences(context: Context) : SharedPreferences {

	companion object {
		// Private static instance of original SharedPreferences
		private var sPrefs: SharedPreferences? = null

		/**
		 * All instances share this key, and each constructor reloads it from the same stored
		 * entry.
		 */
		private var keyBytes: ByteArray? = null
	}

	override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
		sPrefs!!.unregisterOnSharedPreferenceChangeListener(listener)
	}

	override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
		sPrefs!!.registerOnSharedPreferenceChangeListener(listener)
	}

	override fun getFloat(key: String, defValue: Float): Float {
		if (sPrefs!!.getString(key.encryptAes(), null) == null) {
			return defValue;
		}
		else {
			try {
				return sPrefs!!.getString(key.encryptAes(), null)!!.decryptAes()!!.toFloat()
			} catch (e: NumberFormatException) {
				// Text that does not parse is reported as ClassCastException, the exception
				// platform preferences throw for a wrong-typed value.
				throw ClassCastException(e.message)
			}
		}
	}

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
			// If the key is absent, a null default throws here.
			return defValues!!
		}
		else {
			val hashSet = HashSet<String>(sPrefs!!.getStringSet(key.encryptAes(), null)!!.size)
			for (string in sPrefs!!.getStringSet(key.encryptAes(), null)!!) {
				hashSet.add(string.decryptAes()!!)
			}
			return hashSet
		}
	}

	override fun contains(key: String): Boolean {
		return sPrefs!!.contains(key.encryptAes())
	}

	override fun edit(): SharedPreferences.Editor {
		return CacheManager()
	}

	override fun getAll(): MutableMap<String, *> {
		val hashMap = HashMap<String, Any?>(sPrefs!!.all.size)
		for ((key, value) in sPrefs!!.all) {
			try {
				// Entries that fail to decrypt are left out of the result.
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
				// parseBoolean never throws: any text other than "true" (case ignored) gives
				// false.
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
		// If the key is missing and defValue is null, this throws.
		return sPrefs!!.getString(key.encryptAes(), null)?.decryptAes() ?: defValue!!
	}

	init {
		if (sPrefs == null) {
			sPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		}
		try {
			val deviceKey = context.deriveDeviceKey()
			// The key is generated once and stored unencrypted under the device-derived name.
			// commit() writes it before it is used. Any failure here becomes
			// IllegalStateException.
			var value = sPrefs!!.getString(deviceKey, null)
			if (value == null) {
				value = generateAesKey()
				sPrefs!!.edit().putString(deviceKey, value).commit()
			}
			keyBytes = value.decodeBase64()
		}
		catch (e: Exception) {
			throw IllegalStateException(e)
		}
	}
}

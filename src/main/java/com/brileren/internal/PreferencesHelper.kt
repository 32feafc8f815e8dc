/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each call reopens the
 * file through getPrefs, and every setter commits synchronously, so the value is written before
 * the call returns. Missing keys read as 0 or the caller's default.
 */
package com.brileren.internal

import android.content.Context
import android.content.SharedPreferences

object PreferencesHelper {

    @JvmStatic
    fun getPrefs(context: Context?): SharedPreferences {
        // A null context throws here, so the getters that accept a nullable context still need a
        // non-null one.
        return context!!.getSharedPreferences("VALRAREN_SDK_PREFERENCES", Context.MODE_PRIVATE)
    }

    fun putString(context: Context, key: String?, value: String?) {
        val editor = getPrefs(context).edit()
        editor.putString(key, value).commit()
    }

    fun getInt(context: Context?, key: String?): Int {
        return getPrefs(context).getInt(key, 0)
    }

    fun putLong(context: Context, key: String, value: Long) {
        val editor = getPrefs(context).edit()
        editor.putLong(key, value).commit()
    }

    fun putInt(value: Int, context: Context, key: String) {
        val editor = getPrefs(context).edit()
        editor.putInt(key, value).commit()
    }

    fun getLong(context: Context?, key: String?): Long {
        return getPrefs(context).getLong(key, 0)
    }

    fun putBoolean(context: Context, key: String?, value: Boolean?) {
        val editor = getPrefs(context).edit()
        // A null value throws before anything is written.
        editor.putBoolean(key, value!!).commit()
    }

    fun getBoolean(context: Context?, key: String?, def: Boolean): Boolean {
        return getPrefs(context).getBoolean(key, def)
    }

    fun getString(context: Context?, key: String?, def: String): String {
        // Reads the raw map so that a key stored as a Boolean or number still comes back as text;
        // for example, a stored 5 returns "5" and true returns "true". Any other type, or a
        // missing key, returns def.
        val p = getPrefs(context).all[key]
        if (p is String) {
            return p
        } else if (p is Boolean) {
            return p.toString()
        } else if (p is Number) {
            return p.toString()
        }
        return def
    }
}

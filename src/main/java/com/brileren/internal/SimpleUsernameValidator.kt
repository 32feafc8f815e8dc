package com.brileren.internal

import android.content.Context
import androidx.annotation.StringRes

/**
 * Rejects a user name that is too simple to guess: one character repeated ("aaaa", "1111") or a
 * straight run up or down the alphabet or the digits ("abcd", "1234", "4321"), letters compared
 * without case. An empty text is left to NotEmptyValidator.
 */
class SimpleUsernameValidator(context: Context, @StringRes messageRes: Int) : Validator(context, messageRes) {
    override fun isValid(text: CharSequence?): Boolean {
        if (text.isNullOrEmpty()) return true
        val name = text.toString().lowercase()
        if (name.all { it == name[0] }) return false
        val step = name[1] - name[0]
        if (step != 1 && step != -1) return true
        for (i in 1 until name.length) {
            if (name[i] - name[i - 1] != step) return true
        }
        return false
    }
}

package com.brileren.internal

import android.content.Context
import com.valraren.splay.R
import java.util.regex.Pattern

/**
 * A phone number: digits only, 9 to 15 of them, optionally after a leading "+".
 */
class PhoneValidator(context: Context) : Validator(context, R.string.validator_phone) {
    override fun isValid(text: CharSequence?): Boolean = PHONE.matcher(text ?: "").matches()

    companion object {
        private val PHONE: Pattern = Pattern.compile("^\\+?\\d{9,15}$")
    }
}

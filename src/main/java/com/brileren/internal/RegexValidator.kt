package com.brileren.internal

import android.content.Context
import androidx.annotation.StringRes
import java.util.regex.Pattern

/**
 * The whole text must match the pattern the screen sets; the screen also gives the message.
 */
open class RegexValidator(context: Context, @StringRes messageRes: Int) : Validator(context, messageRes) {
    lateinit var pattern: Pattern

    override fun isValid(text: CharSequence?): Boolean = pattern.matcher(text ?: "").matches()
}

/*
 * Passes text of one or more characters, spaces included.
 */
package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import com.valraren.splay.R

/**
 * The field must not be empty.
 */
class NotEmptyValidator(context: Context) : Validator(context, R.string.validator_not_empty) {
    /**
     * Null and "" both fail.
     */
    override fun isValid(text: CharSequence?): Boolean = !TextUtils.isEmpty(text)
}

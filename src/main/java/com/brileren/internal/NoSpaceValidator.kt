package com.brileren.internal

import android.content.Context
import com.valraren.splay.R

/**
 * The text must not contain any whitespace.
 */
class NoSpaceValidator(context: Context) : Validator(context, R.string.validator_no_space) {
    override fun isValid(text: CharSequence?): Boolean = text == null || text.none { it.isWhitespace() }
}

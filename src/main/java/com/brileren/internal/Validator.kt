package com.brileren.internal

import android.content.Context
import androidx.annotation.StringRes

/**
 * A rule on a field's text. The field validators (TextFieldValidator, FieldValidator) run their
 * rules in order and show the message of the first rule that fails.
 */
abstract class Validator(val context: Context, @StringRes val messageRes: Int) {

    val errorMessage: String
        get() = context.getString(messageRes)

    abstract fun isValid(text: CharSequence?): Boolean
}

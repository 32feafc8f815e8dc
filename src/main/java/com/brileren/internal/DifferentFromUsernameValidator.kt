package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes

/**
 * The text (a new password) must not equal the account's user name, compared with case, as
 * UsernameDifferentFromPasswordValidator compares the two fields of a form.
 */
class DifferentFromUsernameValidator(@StringRes messageRes: Int, context: Context, private val username: String?) :
    Validator(context, messageRes) {
    override fun isValid(text: CharSequence?): Boolean =
        TextUtils.isEmpty(username) || !TextUtils.equals(username, text?.toString())
}

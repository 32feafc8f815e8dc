/*
 * Fails when a non-empty username equals the password and puts the error text on the password
 * layout. When the check passes, it leaves the layout's existing error text unchanged. The
 * password layout must have an attached edit text for the !! read in validate.
 */
package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.splay.R

/**
 * Checks that the username is not the same as the password.
 *
 */
class UsernameDifferentFromPasswordValidator(
    usernameView: TextInputEditText,
    passwordLayout: TextInputLayout
) : BaseValidator() {
    val mUsernameView: TextView
    val mPasswordLayout: TextInputLayout
    val mErrorTextField: TextInputLayout
    val mContext: Context
    val mMessageRes: Int

    companion object {
        @StringRes
        val messageRes: Int = R.string.validator_username_different_from_pass
    }

    override fun validate(): Boolean {
        val usernameValue = mUsernameView.text.toString()
        val passwordValue = mPasswordLayout.editText!!.text.toString()
        // Example: username "sam1" with password "sam1" fails. An empty username passes whatever
        // the password is.
        return if (!TextUtils.isEmpty(usernameValue) && usernameValue == passwordValue) {
            mErrorTextField.error = mContext.getString(mMessageRes)
            false
        } else {
            true
        }
    }

    init {
        mUsernameView = usernameView
        mPasswordLayout = passwordLayout
        mErrorTextField = passwordLayout
        mContext = mPasswordLayout.context
        mMessageRes = messageRes
    }
}

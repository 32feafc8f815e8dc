/*
 * Compares the texts of two input layouts and shows any mismatch on the second one. It sets or
 * clears that layout's error on every run, so the layout always shows the latest result. Both
 * layouts need an attached edit text, or the !! reads throw.
 */
package com.brileren.internal

import android.content.Context
import android.text.TextUtils

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputLayout
import com.valraren.splay.R

/**
 * A class to validate the text entered in two [TextInputLayout],
 * checks if they are confirmed
 *
 */
class ConfirmFieldValidator(
    val mFirstTextField: TextInputLayout,
    val mSecondTextField: TextInputLayout
) :
    BaseValidator() {
    val mErrorTextField: TextInputLayout
    val mContext: Context
    val mMessageRes: Int

    companion object {
        @StringRes
        val confirmMessageRes: Int = R.string.validator_confirm
    }

    override fun validate(): Boolean {
        val firstValue: String = mFirstTextField.editText!!.text.toString()
        val secondValue: String = mSecondTextField.editText!!.text.toString()
        // An empty first value fails even when both are empty, so two blank fields never count as
        // confirmed. "abc" and "abd" fail, while "abc" and "abc" pass.
        return if (TextUtils.isEmpty(firstValue) || firstValue != secondValue) {
            mErrorTextField.isErrorEnabled = true
            mErrorTextField.error = mContext.getString(mMessageRes)
            false
        } else {
            mErrorTextField.error = null
            mErrorTextField.isErrorEnabled = false
            true
        }
    }

    init {
        mContext = mSecondTextField.context
        mErrorTextField = mSecondTextField
        mMessageRes = confirmMessageRes
    }
}

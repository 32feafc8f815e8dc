/*
 * Checks that a checkbox is ticked. When ticked it clears the checkbox error and returns true;
 * otherwise it shows a fixed string-resource error on the box and returns false.
 */
package com.brileren.internal

import android.content.Context
import android.widget.CheckBox
import com.valraren.splay.R

class CheckBoxValidator(private val checkBox: CheckBox) : BaseValidator() {
    private val context: Context = checkBox.context
    private val errorMessage = errorMessageRes

    override fun validate(): Boolean {
        return if (checkBox.isChecked) {
            checkBox.error = null
            true
        } else {
            checkBox.error = context.getString(errorMessage)
            false
        }
    }

    companion object {
        val errorMessageRes: Int
            get() = R.string.checkbox_validator
    }
}

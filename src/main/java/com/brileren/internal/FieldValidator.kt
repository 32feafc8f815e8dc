package com.brileren.internal

import com.google.android.material.textfield.TextInputLayout

/**
 * Runs its rules on the text of a TextInputLayout's EditText. The first failing rule's message is
 * shown as the layout's error, as ConfirmFieldValidator does; when all pass, the error is cleared.
 */
class FieldValidator(private val layout: TextInputLayout) : BaseValidator() {
    val validators: MutableList<Validator> = ArrayList()


    fun addValidator(validator: Validator): FieldValidator {
        validators.add(validator)
        return this
    }

    override fun validate(): Boolean {
        val text = layout.editText?.text
        for (validator in validators) {
            if (!validator.isValid(text)) {
                layout.isErrorEnabled = true
                layout.error = validator.errorMessage
                return false
            }
        }
        layout.error = null
        layout.isErrorEnabled = false
        return true
    }
}

package com.brileren.internal

import android.widget.EditText

/**
 * Runs its rules on an EditText's text. The first failing rule's message becomes the field's
 * error; when all pass, the error is cleared.
 */
class TextFieldValidator(private val editText: EditText) : BaseValidator() {
    val validators: MutableList<Validator> = ArrayList()


    fun addValidator(validator: Validator): TextFieldValidator {
        validators.add(validator)
        return this
    }

    override fun validate(): Boolean {
        val text = editText.text
        for (validator in validators) {
            if (!validator.isValid(text)) {
                editText.error = validator.errorMessage
                return false
            }
        }
        editText.error = null
        return true
    }
}

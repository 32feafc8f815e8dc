package com.brileren.internal

/**
 * The checks of one form. Every check is run, even after one has failed, so that every field
 * shows its error at once; the form is valid only when all of them pass.
 */
class FormValidator {
    val validators: MutableList<BaseValidator> = ArrayList()

    fun addValidator(validator: BaseValidator): FormValidator {
        validators.add(validator)
        return this
    }

    fun validate(): Boolean {
        var valid = true
        for (validator in validators) {
            if (!validator.validate()) {
                valid = false
            }
        }
        return valid
    }
}

package com.brileren.internal

/**
 * The checks of one form. Every check is run, even after one has failed, so that every field
 * shows its error at once; the form is valid only when all of them pass.
 */
class FormValidator {
    val validators: MutableList<BaseValidator> = ArrayList()

    // The screens reach the same list under these names.
    val validations: MutableList<BaseValidator> get() = validators
    val fields: MutableList<BaseValidator> get() = validators
    val fieldValidators: MutableList<BaseValidator> get() = validators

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

    fun validateAll(): Boolean = validate()
}

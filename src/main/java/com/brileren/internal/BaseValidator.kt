package com.brileren.internal

/**
 * A check of one form field (or of two fields together) that shows its own error on the view it
 * owns. FormValidator runs a list of them.
 */
abstract class BaseValidator {
    abstract fun validate(): Boolean
}

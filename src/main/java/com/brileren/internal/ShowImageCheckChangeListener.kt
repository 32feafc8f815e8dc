package com.brileren.internal

/**
 * The "don't show again today" checkbox of ImagePopupFragment.
 */
internal typealias ShowImageCheckChangeListener = ListItemCheckListener

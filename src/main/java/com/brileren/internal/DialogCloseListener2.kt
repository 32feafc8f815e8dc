package com.brileren.internal

// OK on the push security-alert notice only closes it.
typealias DialogCloseListener2 = DialogClickListener

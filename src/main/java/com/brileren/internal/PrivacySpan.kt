package com.brileren.internal

import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.Fragment

/**
 * The "Privacy Policy" link in a screen's terms checkbox: opens WebFragment with the privacy page,
 * as TosSpan does with the terms.
 */
class PrivacySpan(private val fragment: Fragment) : ClickableSpan() {
    override fun onClick(widget: View) {
        TosSpan.openWebPage(fragment, "privacy")
    }
}

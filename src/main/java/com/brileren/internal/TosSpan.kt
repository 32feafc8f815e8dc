package com.brileren.internal

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.Fragment
import com.valraren.splay.R

/**
 * The "Terms of Service" link in a screen's terms checkbox: opens WebFragment with the terms page
 * over the screen, on the back stack, so closing the page returns to the form.
 */
class TosSpan(private val fragment: Fragment) : ClickableSpan() {
    override fun onClick(widget: View) {
        openWebPage(fragment, "tos")
    }

    companion object {
        fun openWebPage(fragment: Fragment, link: String) {
            val webFragment = WebFragment()
            val args = Bundle()
            args.putString("link", link)
            webFragment.arguments = args
            val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, webFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}

package com.brileren.internal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.valraren.splay.R

/**
 * Shows one of two child fragments in the dialog. A link containing "http" takes precedence over
 * itemId. Opened by name (AuthenActivity's "frag_dialog_webview") it has
 * no constructor values and takes the link from its "WEBVIEW_LINK" argument; placed in a container,
 * it has no dialog window of its own.
 */
class DetailDialogFragment(val itemId: Int = 0, context: Context? = null, val link: String = "") : DialogFragment() {

    override fun getTheme() = R.style.DialogTheme

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val link = arguments?.getString("WEBVIEW_LINK") ?: link
        val view = inflater.inflate(R.layout.activity_image_button, container, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val frameLayout = view.findViewById<View>(R.id.container_button_ingame) as FrameLayout
        frameLayout.clipToOutline = true
        // An empty link, or one without "http", falls back to the detail view for itemId.
        if (!TextUtils.isEmpty(link) && link.contains("http")) {
            //Open the link to show webview
            val fm: FragmentManager = childFragmentManager
            val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
            val bundle = Bundle()
            bundle.putString("link", link)
            val fragment = WebFragment()
            fragment.arguments = bundle
            // The tag lets this child be found again through childFragmentManager.
            fragmentTransaction.replace(R.id.container_button_ingame, fragment, "WebviewFragment")
            fragmentTransaction.commit()
        } else {
            val fm: FragmentManager = childFragmentManager
            val fragmentTransaction: FragmentTransaction = fm.beginTransaction()
            val bundle = Bundle()
            bundle.putInt("id", itemId)
            val fragment = DetailFragment()
            fragment.arguments = bundle
            fragmentTransaction.replace(R.id.container_button_ingame, fragment, "Fragment_Detail")
            // Only the detail branch is recorded on the child back stack. The web branch is not.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
        return view
    }
}

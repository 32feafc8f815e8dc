package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.valraren.splay.R

/**
 * Forgot-password step for an account that has neither an e-mail nor a mobile number linked: the
 * password cannot be reset, and the screen says so. Back returns to the user-name step.
 */
class LinkAccountFragment : BaseFragment(), View.OnClickListener {

    override fun initViews() {
        showTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity, "forgot_password_not_linked")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_link_account, container, false)
        rootView.findViewById<ImageButton>(R.id.btn_back).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btn_close).setOnClickListener(this)
        return rootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            R.id.btn_back -> requireFragmentManager().popBackStack()
        }
    }
}

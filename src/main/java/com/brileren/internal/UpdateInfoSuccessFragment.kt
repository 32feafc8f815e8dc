/*
 * Shows the last screen of the update-info flow. Creating its view clears the update state in
 * sdkManager and hides the title and back button. The close button is also hidden in account mode
 * 1. Confirm and close both finish the activity with RESULT_OK and then show the login popup, and
 * close also dismisses the parent dialog.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.valraren.splay.R

class UpdateInfoSuccessFragment : BaseFragment(), View.OnClickListener {
    lateinit var closeButton: ImageButton
    lateinit var backButton: ImageButton
    lateinit var confirmButton: Button
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_update_info_success, container, false)
        closeButton = view.findViewById(R.id.btn_close)
        backButton = view.findViewById(R.id.btn_back)
        confirmButton = view.findViewById(R.id.btn_confirm_info)
        val llTitle = view.findViewById<LinearLayout>(R.id.ll_title)
        llTitle.visibility = View.GONE
        backButton.visibility = View.GONE
        if (sdkManager!!.getAccountMode() == 1) {
            closeButton.visibility = View.GONE
        }
        // The reset runs each time the view is created, not only on the first visit.
        sdkManager!!.resetUpdateState()
        confirmButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {}
    /**
     * The cast throws if the host context is not an Activity.
     */
    override fun initData() {
        AnalyticsLogger.instance.trackScreenView(
            getHostContext() as Activity,
            requestTag
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm_info -> {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Only accepted taps update timeMillis, so taps less than 1000 ms after the last
                // accepted one are rejected.
                if (elapsedRealtime - timeMillis < 1000) {
                    ToastUtils.showToast(
                        getHostContext(), R.string.message_click_too_fast,
                        getHostContext(), Toast.LENGTH_SHORT
                    )
                    return
                }
                timeMillis = SystemClock.elapsedRealtime()
                // The result is set before finish so the caller receives RESULT_OK.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()

                SdkUtils.showLoginPopup(getHostContext())
            }
            R.id.btn_back ->
                requireActivity().onBackPressed()
            R.id.btn_close -> {
                // The !! throws if no fragment carries this tag in the parent's child manager. The
                // login popup is shown even when no parent dialog was found.
                val f1 = requireParentFragment().childFragmentManager
                    .findFragmentByTag("FragmentUpdateInfoSuccess")
                val parentFragment = f1!!.parentFragment
                if (parentFragment != null) {
                    (parentFragment as DialogFragment).dismiss()
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }

                SdkUtils.showLoginPopup(getHostContext())
            }
            else -> {
            }
        }
    }
}

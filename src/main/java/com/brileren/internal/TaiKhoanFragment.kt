package com.brileren.internal

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valraren.splay.R

/**
 * The menu's account tab: the logged-in player's user id, user name, phone and email, as the
 * account screen (RemoveUserStep1Fragment) shows them, with field_not_set for a phone or email
 * not given. That screen's buttons delete the account in the activity's own container, which the
 * menu does not have, so the tab only shows the details.
 */
class TaiKhoanFragment : Fragment() {

    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_taikhoan, container, false)
        val sdkManager = PreferenceHelper.getInstance(requireActivity())!!
        rootView.findViewById<TextView>(R.id.tv_user_id).text = sdkManager.userId
        rootView.findViewById<TextView>(R.id.tv_username).text = sdkManager.username
        val mobileText = rootView.findViewById<TextView>(R.id.tv_mobile)
        mobileText.text = if (TextUtils.isEmpty(sdkManager.mobile)) getText(R.string.field_not_set) else sdkManager.mobile
        val emailText = rootView.findViewById<TextView>(R.id.tv_email)
        emailText.text = if (TextUtils.isEmpty(sdkManager.email)) getText(R.string.field_not_set) else sdkManager.email
        return rootView
    }
}

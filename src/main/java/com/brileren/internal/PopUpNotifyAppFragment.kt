package com.brileren.internal

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * AuthenActivity's "popup_notify_app" screen: the security alert of a push notification, opened
 * with the notification's extras. Title and message are read as
 * SplayGameSDK.showNotifyWarringWhenLogin reads them ("custom_data" JSON first, then
 * title_dialog / title / gcm.notification.title and message_dialog / body / message /
 * gcm.notification.body, with "Thông báo" as the last title) and shown in the same OK dialog, over
 * this activity; OK closes the activity. With no message there is nothing to show and the activity
 * closes at once.
 */
class PopUpNotifyAppFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments ?: Bundle()
        var title = bundle.getString("title_dialog") ?: bundle.getString("title")
            ?: bundle.getString("gcm.notification.title") ?: "Thông báo"
        var message = bundle.getString("message_dialog") ?: bundle.getString("body")
            ?: bundle.getString("message") ?: bundle.getString("gcm.notification.body") ?: ""
        val customData = bundle.getString("custom_data")
        if (!customData.isNullOrEmpty()) {
            try {
                val json = JSONObject(customData)
                title = json.optString("title", title)
                message = json.optString("message", message)
            } catch (e: Exception) {
            }
        }
        if (message.isEmpty()) {
            requireActivity().finish()
            return
        }
        DialogUtils.showPositiveDialog(requireActivity(), title, message, DialogInterface.OnClickListener { _, _ ->
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        })
    }
}

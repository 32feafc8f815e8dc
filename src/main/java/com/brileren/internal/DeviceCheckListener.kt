/*
 * Handles the server reply to a device check by logging the JSON, closing the SDK's progress
 * dialog and then taking exactly one path. An installed version below the configured minimum wins
 * over any reply and shows an update prompt. A success reply with error code 0 saves the parsed
 * session, requests ads and then either broadcasts login success or offers account binding. Codes
 * -48 and 234 each clear preferences and show their own dialog, and any other reply clears
 * preferences and opens AuthenActivity. Volley calls onResponse, which casts the reply to
 * JSONObject before delegating to handleResponse.
 */
package com.brileren.internal

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.splay.R
import org.json.JSONObject

class DeviceCheckListener(@JvmField val sdk: SplayGameSDK) : Response.Listener<Any> {
    fun handleResponse(response: JSONObject) {
        sdk.logger!!.log(response.toString())
        sdk.closeDialog()

        try {
            // Missing keys read as false and 0. So a reply with no status never takes the success
            // path, and with error_code 0 it falls through to the final else branch.
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            // Force an update when the installed version is older than the configured minimum
            if (sdk.configuration!!.minVersionAndroid > SdkUtils.getVersionCode(ActivityHolder.getCurrentActivity()!!)) {
                // The version test runs before status is examined, so even a valid session is
                // neither saved nor broadcast while the app is too old.
                DialogUtils.showConfirmDialog(ActivityHolder.getCurrentActivity()!!, ActivityHolder.getCurrentActivity()!!.resources.getString(R.string.title_register_err), ActivityHolder.getCurrentActivity()!!.resources.getString(R.string.message_error_update),
                        UpdateDialogListener())
                return
            }
            if (status && errorCode == 0) {

                AnalyticsLogger.trackCategoryEvent(
                    "api_check_device",
                    "success",
                    "success"
                )
                val session = SplaySessionParser.parseSession(response)!!

                if (session != null) {
                    // The session is saved first, so the token read on the next line comes from
                    // this session.
                    sdk.preferenceHelper!!.save(session)
                    sdk.nwHelper!!.requestAdsLpm(SplayGameSDK.TAG, sdk.preferenceHelper!!.token, sdk.onGetPurchaseSuccess(), sdk.onGetPurchaseError())

                    // An accountType of 0 logs in at once. Any other value shows the bind-account
                    // dialog, whose listener keeps the session.
                    if (session.accountType == 0) {
                        val intent = Intent("com.brileren.login.success")
                        val bundle = Bundle()
                        // The email is blanked on the session object before it is parceled, so
                        // broadcast receivers get an empty email.
                        session.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", session)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(ActivityHolder.getCurrentActivity()!!).sendBroadcast(intent)
                        SdkUtils.onLoginSuccess(ActivityHolder.getCurrentActivity(), session.userName)
                    } else {
                        AnalyticsLogger.trackCategoryEvent(
                            "guest_account_dialog",
                            "click",
                            "show"
                        )
                        DialogUtils.showBindAccountDialog(ActivityHolder.getCurrentActivity(), LoginDialogClickListener(session))
                    }
                }

            } else if (errorCode == -48) {

                AnalyticsLogger.trackCategoryEvent(
                    "api_check_device",
                    "error",
                    "error: " + errorCode
                )
                // Saved preferences are cleared in every error branch, so no earlier session
                // survives a failed check.
                sdk.preferenceHelper!!.clear()
                val message = response.optString("message")
                DialogUtils.showLockedAccountDialog(ActivityHolder.getCurrentActivity(), message, RetryDialogListener(sdk))
            } else if (errorCode == 234) {
                AnalyticsLogger.trackCategoryEvent(
                    "api_check_device",
                    "error",
                    "error: " + errorCode
                )

                sdk.preferenceHelper!!.clear()
                val message = response.optString("message")
                DialogUtils.showConfirmDialog(ActivityHolder.getCurrentActivity()!!, ActivityHolder.getCurrentActivity()!!.resources.getString(R.string.title_register_err), message, DeviceCheckErrorDialogListener(sdk))
            } else {

                AnalyticsLogger.trackCategoryEvent(
                    "api_check_device",
                    "error",
                    "error: " + errorCode
                )
                sdk.preferenceHelper!!.clear()

                val authenIntent = Intent(ActivityHolder.getCurrentActivity(), AuthenActivity::class.java)
                val bundle = Bundle()
                // This cast needs loginMethods to be an ArrayList at runtime. Any other List type
                // throws ClassCastException, which the catch below absorbs.
                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", sdk.configuration!!.loginMethods as ArrayList<String?>)
                authenIntent.putExtras(bundle)
                // CLEAR_TOP with SINGLE_TOP reuses an AuthenActivity already on the task instead
                // of stacking a new one.
                authenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ActivityHolder.getCurrentActivity()!!.startActivityForResult(authenIntent, 10024)
            }
        } catch (e: Exception) {
            // Failures here include a null current activity or a failed !! assertion. The unbraced
            // if guards only the analytics call, so the stack trace is printed whether or not a
            // message exists.
            if (!TextUtils.isEmpty(e.message))

                AnalyticsLogger.trackCategoryEvent(
                    "api_check_device",
                    "error",
                    SdkUtils.truncateTo100("" + e.message)!!
                )

            e.printStackTrace()
        }
    }

    override fun onResponse(response: Any) {
        // A reply that is not a JSONObject throws here, outside the try block in handleResponse.
        handleResponse(response as JSONObject)
    }
}

/*
 * Handles the install-referrer connection result. On OK it reads the referrer text, the click time
 * and the install start time into a map, logs them as one analytics event and then ends the
 * connection. The client sits in a Ref.ObjectRef so it can be filled after the listener is built,
 * and the secondary constructor wraps an existing client. Other response codes and disconnects do
 * nothing.
 */
package com.brileren.internal

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.facebook.FacebookSdk
import kotlin.jvm.internal.Ref

class InstallReferrerListener(
    private val referrerClientRef: Ref.ObjectRef<InstallReferrerClient?>
) : InstallReferrerStateListener {
    constructor(referrerClient: InstallReferrerClient) : this(Ref.ObjectRef<InstallReferrerClient?>().also { it.element = referrerClient })

    override fun onInstallReferrerServiceDisconnected() {

    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                val referrerClient = referrerClientRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property referrerClient has not been initialized")
                val response: ReferrerDetails = referrerClient.installReferrer
                val referrerUrl = response.installReferrer
                val referrerClickTime = response.referrerClickTimestampSeconds
                val appInstallTime = response.installBeginTimestampSeconds

                val map: HashMap<String, Any> = HashMap()
                map["referrerUrl"] = referrerUrl
                map["referrerClickTime"] = referrerClickTime
                map["appInstallTime"] = appInstallTime
                // The event is logged only when the analytics logger has both an app context and a
                // dev key; its library instance is then dereferenced without a check.
                if (AnalyticsLogger.appContext != null && AnalyticsLogger.appsFlyerDevKey != null) {
                    AnalyticsLogger.appsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "install_from_GG", map)
                }

                (referrerClientRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property referrerClient has not been initialized")).endConnection()

            }
        }
    }

}

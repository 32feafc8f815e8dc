/*
 * Handles the Play Store install-referrer broadcast by decoding the referrer query string, logging
 * it as an analytics event, and splitting it into key/value pairs. It stores an agency id, taken
 * from utm_source or from the SDK when that is empty, in encrypted preferences, then saves the
 * whole decoded referrer. Every broadcast with extras also starts an InstallReferrerClient
 * connection with an InstallReferrerListener. Any exception is caught and printed, so a failure
 * silently ends processing.
 */
package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.brileren.internal.AnalyticsLogger
import com.brileren.internal.InstallReferrerListener
import com.brileren.internal.PreferenceHelper
import com.brileren.internal.EncryptedSharedPreferences
import com.brileren.internal.SdkUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class InstallReceiver : BroadcastReceiver() {

    companion object {
        const val DEFAULT_VALUE = 0
        const val TAG = "InstallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try{
            if (intent.extras != null) {
                val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context.applicationContext).build()
                val listener = InstallReferrerListener(referrerClient)
                referrerClient.startConnection(listener)

                val referrerMap = HashMap<String, String>()

                // Broadcasts with another action, or with a missing or empty referrer, stop after
                // the connection has started and write nothing.
                if ("com.android.vending.INSTALL_REFERRER" == intent.action) {
                    val referrer = intent.getStringExtra("referrer")

                    if (referrer != null && referrer.isNotEmpty()) {
                        // For example, "utm_source%3Dabc%26x%3D1" decodes to "utm_source=abc&x=1".
                        // An unsupported encoding returns before anything is logged or stored.
                        val referrerDecoded: String = try {
                            URLDecoder.decode(referrer, "utf-8")
                        } catch (e: UnsupportedEncodingException) {
                            return
                        }

                        AnalyticsLogger.instance.initialize(context.applicationContext)
                        AnalyticsLogger.trackEventWithValue("install_receiver","",referrerDecoded,DEFAULT_VALUE.toLong())

                        // "utm_source=abc&x=1" gives the map {utm_source=abc, x=1}. A repeated key
                        // keeps its last value.
                        val rawReferrer = referrerDecoded.split("&").toTypedArray()

                        for (item in rawReferrer) {
                            // A pair such as "a=b=c" splits into three parts, so only "b" is kept
                            // as the value of "a".
                            val innerItem = item.split("=").toTypedArray()
                            // A parameter without '=', or the empty one after a trailing '&', has no value
                            referrerMap[innerItem[0]] = innerItem.getOrElse(1) { "" }
                        }

                        // Fall back to the SDK's own agency id when the referrer has no utm_source
                        var agencyId =  referrerMap["utm_source"]
                        if(TextUtils.isEmpty(agencyId)) {
                            agencyId = SdkUtils.getAgencyId(context)
                        }

                        // Lazily create the shared preference helper singleton
                        if (PreferenceHelper.instance == null) {
                            synchronized(PreferenceHelper::class.java) {
                                // The null check runs again inside the lock, so two receivers
                                // racing past the outer check cannot both create a helper.
                                if (PreferenceHelper.instance == null) {
                                    val newHelper = PreferenceHelper()
                                    PreferenceHelper.instance = newHelper
                                    if (newHelper.store == null) {
                                        newHelper.store = EncryptedSharedPreferences(context)
                                    }
                                    if (newHelper.editor == null) {
                                        checkNotNull(newHelper.store)
                                        newHelper.editor = EncryptedSharedPreferences.Editor()
                                    }
                                }
                            }
                        }

                        val preferenceHelper = PreferenceHelper.instance!!
                        // Locking the helper keeps the put and the commit together for any code
                        // that locks the same instance.
                        synchronized(preferenceHelper) {
                            preferenceHelper.editor!!.putString("com.valraren.gamesdk.agencyId", agencyId)
                            preferenceHelper.editor!!.commit()
                        }
                        // This runs outside the lock, after the agency id has been committed.
                        preferenceHelper.saveReferrer(referrerDecoded)
                    }
                }
            }
        } catch (ex: Exception){
            // Errors are only printed, and the broadcast finishes normally.
            ex.printStackTrace()
        }
    }
}

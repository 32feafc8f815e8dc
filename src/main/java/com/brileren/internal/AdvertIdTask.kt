/*
 * Runs on a background thread to read the device's advertising ID from Google Play services and
 * store it through the SDK preference helper. It then starts two Firebase lookups, for the
 * installation ID and the messaging token, whose results are saved later from their completion
 * listeners. doInBackground returns the advertising ID, or an empty string when no ID could be
 * read.
 */
package com.brileren.internal

import android.app.Activity
import android.os.AsyncTask

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.valraren.gamesdk.core.SplayGameSDK

import java.io.IOException

internal class AdvertIdTask(private val activity: Activity) :
    AsyncTask<Void?, Void?, String>() {
    override fun onPostExecute(result: String) {
    }

    override fun doInBackground(vararg voids: Void?): String {
        var info: AdvertisingIdClient.Info? = null
        var advertId: String = ""

        try {
            // The context comes from SdkBootstrap, not the constructor's activity. If Play
            // services is missing, needs repair or the lookup hits an IOException, info stays
            // null.
            info = AdvertisingIdClient.getAdvertisingIdInfo(SdkBootstrap.getActivity()!!)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            // A null info or null id throws here; the catch returns the still-empty advertId and
            // skips all saving below.
            advertId = info!!.id!!
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return advertId
        }

        try {
            SplayGameSDK.instance!!.preferenceHelper!!.saveAdvertId(advertId)

            // This listener runs after doInBackground has returned. A failed lookup saves an empty
            // installation ID.
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    SplayGameSDK.instance!!.preferenceHelper!!.saveInstallationId(task.result.toString())
                } else {
                    SplayGameSDK.instance!!.preferenceHelper!!.saveInstallationId("")
                }
            }
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result
                val savedToken = PreferenceHelper.getInstance(activity)?.savedToken
                // The token is written only when it is non-null and differs from the stored one.
                // Both reads and writes go through PreferenceHelper.getInstance(activity), not the
                // SDK instance's helper.
                if (token != null && token != savedToken) {
                    PreferenceHelper.getInstance(activity)?.saveToken(token)
                }
            }
            return advertId
        } catch (npex: NullPointerException) {
            npex.printStackTrace()
        }

        return advertId
    }
}

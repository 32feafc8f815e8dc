/*
 * Checks the fallback when no API domain answers. ReachabilityCallback, given an empty domain,
 * leaves the SDK on the configuration stored encrypted in config.sdk. ConfigErrorListener falls
 * back to a default configuration when the stored one does not parse.
 */
package com.brileren.internal

import android.app.Activity
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReachabilityCallbackTest {

    @Test
    fun withNoDomainAnsweringTheStoredConfigurationIsUsed() {
        StandInTest.resetSdkStatics()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Saved with the same encryption that SdkUtils.decryptPbkdf2Text reverses.
        SdkUtils.encryptAndSave(activity, """{"status":true,"error_code":0,"data":{"loginMethods":["LOGIN_GOOGLE","LOGIN_SCOIN"]}}""", "config.sdk")
        val sdk = SplayGameSDK()
        SplayGameSDK.instance = sdk
        SplayGameSDK.currentActivity = activity
        sdk.preferenceHelper = PreferenceHelper.getInstance(activity)
        // The load error was reported by an earlier start, so no tracker is needed here.
        sdk.preferenceHelper!!.setLoadSdkError()

        // An empty domain means none answered, so the stored login methods must end up in
        // sdk.configuration.
        ReachabilityCallback(NetworkHelperProvider.getApi()!!, ConfigResponseListener(sdk), ConfigErrorListener(sdk)).onDomainResolved("")

        assertEquals(listOf("LOGIN_GOOGLE", "LOGIN_SCOIN"), sdk.configuration!!.loginMethods)

        // A stored configuration that does not parse gives the default one.
        SdkUtils.encryptAndSave(activity, """{"status":true,"data":""", "config.sdk")
        // Clearing the configuration ensures the next assertion sees only what the error listener
        // sets.
        sdk.configuration = null
        ConfigErrorListener(sdk).onErrorResponse(VolleyError())
        // The default configuration lists only LOGIN_SCOIN.
        assertEquals(listOf("LOGIN_SCOIN"), sdk.configuration!!.loginMethods)
    }
}

package com.valraren.gamesdk.core

import android.app.Activity
import com.brileren.internal.EncryptedSharedPreferences
import com.brileren.internal.PreferenceHelper
import com.brileren.internal.SplayApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplayGameSDKInitTest {

    @Test
    fun initKeepsTheProductionKeyAndTheSandboxKeyApart() {
        EncryptedSharedPreferences::class.java.getDeclaredField("sPrefs").apply { isAccessible = true }.set(null, null)
        PreferenceHelper.instance = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val metaData = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData
        metaData.putBoolean("sandbox", false)

        val sdk = SplayGameSDK.init(activity, "sandbox-key", "production-key")!!

        assertEquals("production-key", sdk.apiKey)
        assertEquals("sandbox-key", sdk.sandboxApiKey)
        // Without the "sandbox" setting the requests are signed with the production key.
        assertEquals("production-key", SplayApi.getApiKey(sdk.nwHelper!!))
    }
}

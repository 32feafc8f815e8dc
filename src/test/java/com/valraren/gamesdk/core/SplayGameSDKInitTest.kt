package com.valraren.gamesdk.core

import android.app.Activity
import com.brileren.internal.SplayApi
import com.valraren.gamesdk.testing.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplayGameSDKInitTest {

    @Test
    fun initKeepsTheProductionKeyAndTheSandboxKeyApart() {
        StandInTest.resetSdkStatics()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandInTest.setMetaData("sandbox", false)

        val sdk = SplayGameSDK.init(activity, "sandbox-key", "production-key")!!

        // With the "sandbox" setting off the requests are signed with the production key.
        assertEquals("production-key", SplayApi.getApiKey(sdk.nwHelper!!))
    }
}

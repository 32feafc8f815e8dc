/*
 * Runs SplayGameSDK.init with separate sandbox and production keys while the "sandbox" meta-data
 * is false. It then checks that the network helper's API key is the production key.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import com.brileren.internal.SplayApi
import com.valraren.gamesdk.testing.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SplayGameSDKInitTest : StandInTest() {

    @Test
    fun initKeepsTheProductionKeyAndTheSandboxKeyApart() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set before init so that init reads the false value.
        setMetaData("sandbox", false)

        val sdk = SplayGameSDK.init(activity, "sandbox-key", "production-key")!!
        // The key is read only after the configuration has loaded.
        awaitConfiguration()

        // With the "sandbox" setting off the requests are signed with the production key.
        assertEquals("production-key", SplayApi.getApiKey(sdk.nwHelper!!))
    }
}

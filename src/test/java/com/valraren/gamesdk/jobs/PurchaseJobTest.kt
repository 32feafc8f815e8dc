package com.valraren.gamesdk.jobs

import android.app.Activity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseJobTest : StandInTest() {

    private fun logIn(user: String = "player1") {
        startGame()
        openScreen()
        type(R.id.edt_username, user)
        type(R.id.edt_password, "secret123")
        click(R.id.btn_login)
        awaitBroadcast("com.brileren.login.success")
        returnToGame()
    }

    @Test
    fun withoutAStoreTheBuyEndsInTheErrorBroadcastUnpaid() {
        logIn()
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-1")
        val screen = openScreen()

        val finished = awaitBroadcast("com.brileren.purchase.finished")
        assertEquals("error_config Problem setting up in-app billing:", finished.getStringExtra("com.valraren.gamesdk.transaction.error"))
        assertFalse(finished.hasExtra("com.valraren.gamesdk.transaction"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(server.requests.toString(), server.requests.none { it.contains("/billingapi") })
        assertTrue(server.account("player1")!!.getJSONArray("purchases").length() == 0)
    }

    @Test
    fun aSecondBuyWithinThreeSecondsOnlyToasts() {
        logIn()
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-1")
        openScreen()
        returnToGame()
        idleFor(2000)
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-2")

        assertEquals(app.getString(R.string.message_click_too_fast), toast())
        assertNull(shadowOf(game).peekNextStartedActivityForResult())
    }

    @Test
    fun afterLoginThePurchasesOnTheServerAreTrackedAndTheLastOneSaved() {
        logIn("buyer1")
        awaitRequest("/ads/v1/lpm", 2)

        assertEquals(listOf("GET /ads/v1/lpm", "POST /ads/v1/lpm"), server.requests.filter { it.endsWith("/ads/v1/lpm") })
        assertEquals("GPA.3301-0002", server.account("buyer1")!!.getString("synced_transaction_id"))
    }

    companion object {
        const val GEM60 = "com.valraren.splay.gem60"
    }
}

/*
 * Follows an in-app purchase from buyInAppItem through the SDK's PurchaseFragment to the
 * purchase.finished broadcast. Without ShadowBillingClient, billing setup fails and the buy ends
 * in an error broadcast. With it, buyWithAStore offers gem60 and waits for the billing flow, and
 * handInPurchase gives the fragment's ConsumeResultListener a consumed purchase, as the billing
 * library would. The server's logged requests, paid tokens and stored purchases show whether a
 * purchase was verified and saved.
 */
package com.valraren.gamesdk.jobs

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.brileren.internal.ConsumeResultListener
import com.brileren.internal.PurchaseFragment
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.testing.ShadowBillingClient
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PurchaseJobTest : StandInTest() {

    @Test
    fun withoutAStoreTheBuyEndsInTheErrorBroadcastUnpaid() {
        playerLoggedIn()
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-1")
        val screen = openScreen()

        val finished = awaitBroadcast("com.brileren.purchase.finished")
        // On failure the error extra is the whole payload: there is no transaction extra, no
        // billing request and no stored purchase, yet the screen still ends with RESULT_OK.
        assertEquals("error_config Problem setting up in-app billing:", finished.getStringExtra("com.valraren.gamesdk.transaction.error"))
        assertFalse(finished.hasExtra("com.valraren.gamesdk.transaction"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(server.requests.toString(), server.requests.none { it.contains("/billingapi") })
        assertTrue(server.account("player1")!!.getJSONArray("purchases").length() == 0)
    }

    @Test
    fun aSecondBuyWithinThreeSecondsOnlyToasts() {
        playerLoggedIn()
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-1")
        openScreen()
        returnToGame()
        // 2000 ms falls inside the three seconds named in the test, so the second buy only toasts
        // and starts no screen.
        idleFor(2000)
        SplayGameSDK.getInstance().buyInAppItem(GEM60, "order-2")

        assertEquals(app.getString(R.string.message_click_too_fast), toast())
        assertNull(shadowOf(game).peekNextStartedActivityForResult())
    }

    @Test
    fun afterLoginThePurchasesOnTheServerAreTrackedAndTheLastOneSaved() {
        playerLoggedIn("buyer1")
        // Count 2: the lpm endpoint is called with GET and then POST after login, and the server
        // then holds the last transaction id as synced_transaction_id.
        awaitRequest("/ads/v1/lpm", 2)

        assertEquals(listOf("GET /ads/v1/lpm", "POST /ads/v1/lpm"), server.requests.filter { it.endsWith("/ads/v1/lpm") })
        assertEquals("GPA.3301-0002", server.account("buyer1")!!.getString("synced_transaction_id"))
    }

    /** Buys [productId] with the Play stand-in holding gem60, up to the flow it launches or the screen's end. */
    private fun buyWithAStore(productId: String): PurchaseFragment {
        // Only gem60, priced 22000, is offered by the billing shadow. The wait ends on either a
        // launched flow or the screen finishing, because an unlisted product finishes without any
        // flow.
        ShadowBillingClient.products = mapOf(GEM60 to ShadowBillingClient.inAppProduct(GEM60, 22000))
        playerLoggedIn()
        SplayGameSDK.getInstance().buyInAppItem(productId, "order-7")
        openScreen()
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<PurchaseFragment>().single()
        waitUntil("the billing flow or the end") { ShadowBillingClient.launched.isNotEmpty() || screen.isFinishing }
        return fragment
    }

    /** The store's consumed purchase of gem60, handed to the fragment's ConsumeResultListener as Play would. */
    private fun handInPurchase(fragment: PurchaseFragment, orderId: String?) {
        // When orderId is null, the orderId field is left out of the purchase JSON entirely; the
        // refusal test relies on this to get "transaction_id is required".
        val json = """{${orderId?.let { "\"orderId\":\"$it\"," } ?: ""}"packageName":"${app.packageName}","productId":"$GEM60",
            "purchaseTime":1733184000000,"purchaseState":0,"purchaseToken":"token-7","quantity":1,"acknowledged":false}"""
        ConsumeResultListener(fragment, Purchase(json, "signature-7"))
            .onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), "token-7")
    }

    @Test
    @Config(shadows = [ShadowBillingClient::class])
    fun aStorePurchaseHandedInIsLoggedAndEndsInTheSuccessBroadcast() {
        val fragment = buyWithAStore(GEM60)
        // The flow is launched from AuthenActivity, and no finished broadcast may appear before
        // the purchase is handed in.
        assertEquals(listOf("AuthenActivity"), ShadowBillingClient.launched)
        assertTrue(actions.none { it == "com.brileren.purchase.finished" })

        // markPaid lets the server accept token-7, the purchaseToken that handInPurchase puts in
        // the purchase.
        server.markPaid("token-7")
        handInPurchase(fragment, "GPA.7777-0001")
        awaitDialog()
        assertEquals(listOf(app.getString(R.string.congrats), app.getString(R.string.ggplay_payment_success)), dialogTexts().take(2))
        // partner_info carries the order id given to buyInAppItem, and transaction_id carries the
        // store's orderId. verification_info joins package, product and purchase token with "|".
        val sent = server.lastParams("/billingapiv4/server/from_inapp.aspx")!!
        assertEquals("order-7", sent["partner_info"])
        assertEquals("GPA.7777-0001", sent["transaction_id"])
        assertEquals("${app.packageName}|$GEM60|token-7", sent["verification_info"])
        clickDialogButton()

        // The success broadcast is awaited only after the dialog's button is pressed. Its
        // transaction reports VND and 22000, the price given to the billing shadow.
        val finished = awaitBroadcast("com.brileren.purchase.finished")
        val transaction = finished.getParcelableExtra<SplayTransResult>("com.valraren.gamesdk.transaction")!!
        assertEquals(listOf(GEM60, "GPA.7777-0001", "VND", "22000"), with(transaction) { listOf(productId, transactionId, currency, amount) })
        assertFalse(finished.hasExtra("com.valraren.gamesdk.transaction.error"))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("order-7", server.account("player1")!!.getJSONArray("purchases").getJSONObject(0).getString("orderId"))
    }

    @Test
    @Config(shadows = [ShadowBillingClient::class])
    fun theServerRefusingTheStorePurchaseEndsInItsMessage() {
        handInPurchase(buyWithAStore(GEM60), null)

        val finished = awaitBroadcast("com.brileren.purchase.finished")
        assertEquals("transaction_id is required", finished.getStringExtra("com.valraren.gamesdk.transaction.error"))
        assertEquals("transaction_id is required", toast())
        assertTrue(screen.isFinishing)
        assertEquals(0, server.account("player1")!!.getJSONArray("purchases").length())
    }

    @Test
    @Config(shadows = [ShadowBillingClient::class])
    fun aProductTheServerDoesNotListEndsInTheErrorBroadcastWithoutAFlow() {
        // The server does not list this product id, so the screen ends with
        // wrong_config_or_invalid_item and no billing flow is launched.
        buyWithAStore("com.valraren.splay.unknown")

        val finished = awaitBroadcast("com.brileren.purchase.finished")
        assertEquals("error_config wrong_config_or_invalid_item", finished.getStringExtra("com.valraren.gamesdk.transaction.error"))
        assertTrue(screen.isFinishing)
        assertEquals(emptyList<String>(), ShadowBillingClient.launched)
    }

    companion object {
        const val GEM60 = "com.valraren.splay.gem60"
    }
}

/*
 * End-to-end tests of the SDK's event tracking: the game is started through StandInTest, its track
 * calls are made directly on SplayGameSDK, and the server's records are checked. trackingEvents
 * holds the SDK's own event log, searched by eventName, and thinkingDataEvents holds what
 * ThinkingData sent, searched by #event_name. awaitLogged waits until every named event is logged.
 * Other tests cover once-per-install events, which events reach ThinkingData, the install
 * referrer's source reaching requests as agency_id, and deep-link payloads being stored and then
 * confirmed after a login.
 */
package com.valraren.gamesdk.jobs

import android.content.Intent
import android.net.Uri
import com.valraren.example.ExampleGameActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackingJobTest : StandInTest() {

    private fun logged(name: String): JSONObject? = server.trackingEvents.lastOrNull { it.optString("eventName") == name }
    private fun thinkingData(name: String) = server.thinkingDataEvents.filter { it.optString("#event_name") == name }
    /**
     * Returns once every name has at least one logged event; if a name never arrives, waitUntil
     * fails after its timeout and lists the requests answered.
     */
    private fun awaitLogged(vararg names: String) = waitUntil("tracking events ${names.toList()}") { names.all { logged(it) != null } }

    @Test
    fun theGamesEventsReachTheLogAndThinkingDataWithTheirValues() {
        startGame(showLogin = false)
        // ThinkingData must have sent its first-open event before the game's own events are
        // tracked.
        waitUntil("ThinkingData set up") { thinkingData("vtc_complete_first_open").isNotEmpty() }
        val sdk = SplayGameSDK.getInstance()

        // The role given here is kept: the later spent-currency event carries role_id r1 without
        // being passed it.
        sdk.trackRoleLogin("s1", "r1", "Hero")
        sdk.trackLevelAchieved(7)
        sdk.trackSpentVirtualCurrency(50, "sword")
        sdk.sentEventToServerCustom("vtc_custom", hashMapOf("k" to "v"))
        awaitLogged("vtc_role_login", "vtc_level_achieved", "vtc_spent_virtual_currency", "vtc_custom")
        waitUntil("ThinkingData events") { thinkingData("vtc_spent_virtual_currency").isNotEmpty() }

        // The whole eventValue is compared as text, so the key order the SDK writes is part of the
        // check.
        assertEquals("""{"role_name":"Hero","role_id":"r1","server_id":"s1"}""", logged("vtc_role_login")!!.getJSONObject("eventValue").toString())
        assertEquals(7, logged("vtc_level_achieved")!!.getJSONObject("eventValue").getInt("role_level"))
        val spent = logged("vtc_spent_virtual_currency")!!.getJSONObject("eventValue")
        assertEquals(listOf(50, "sword", "r1"), listOf(spent.get("price"), spent.get("content"), spent.get("role_id")))
        val td = thinkingData("vtc_spent_virtual_currency").single()
        assertEquals("standin-td-app", td.getString("#app_id"))
        assertEquals("sword", td.getJSONObject("properties").getString("content"))
        assertEquals(7, thinkingData("vtc_level_achieved").single().getJSONObject("properties").getInt("role_level"))
    }

    @Test
    fun onceOnlyEventsAreSentOncePerInstall() {
        // A 500 on the configuration request makes the first start log vtc_load_sdk_error, next to
        // vtc_complete_first_open.
        server.failNext("/accountapiv4/server/get_config.aspx", 500, "{}")
        startGame(showLogin = false)
        awaitLogged("vtc_complete_first_open", "vtc_load_sdk_error")
        // The second start fails again, and the third succeeds and logs vtc_complete_load_sdk; the
        // counts at the end show that no start logs these events a second time.
        server.failNext("/accountapiv4/server/get_config.aspx", 500, "{}")
        startGame(showLogin = false)
        startGame(showLogin = false)
        awaitLogged("vtc_complete_load_sdk")
        startGame(showLogin = false)
        val sdk = SplayGameSDK.getInstance()
        // The install time is set to now; the test then expects testEventRetention(0) to log
        // vtc_retention_d0 once and testEventRetention(1) to log nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        // Each call is made twice, yet each once-only event must reach the server exactly once,
        // and vtc_not_a_code never.
        repeat(2) {
            sdk.trackEvent(game, "vtc_complete_load_role")
            sdk.trackEvent(game, "vtc_not_a_code")
            sdk.trackCompleteTutorial(game, "hero", true)
            sdk.trackCompleteOverTutorial(game, "hero", true)
            sdk.trackFirstCompleteLevel(game, "hero", true)
            sdk.testEventRetention(0)
            sdk.testEventRetention(1)
        }
        awaitRequest("/spa/Button/trackinginfo", 2)
        awaitLogged("vtc_complete_load_role", "vtc_complete_tutorial", "vtc_complete_over_tutorial", "vtc_complete_first_level", "vtc_retention_d0")
        // Half a second more lets any duplicate still in flight arrive before the counting.
        idleFor(500)

        for (name in listOf("vtc_complete_first_open", "vtc_load_sdk_error", "vtc_complete_load_sdk", "vtc_complete_load_role",
                "vtc_complete_tutorial", "vtc_complete_over_tutorial", "vtc_complete_first_level", "vtc_retention_d0")) {
            assertEquals(name, 1, server.trackingEventCount(name))
        }
        assertEquals(0, server.trackingEventCount("vtc_not_a_code") + server.trackingEventCount("vtc_retention_d1"))
    }

    @Test
    fun trackingInfoSetsUpThinkingDataForTheListedEventsOnly() {
        startGame(showLogin = false)
        waitUntil("ThinkingData first open") { thinkingData("vtc_complete_first_open").isNotEmpty() }
        // ta_app_install, ta_app_start and ta_app_end are listed: auto-tracking tracks the start.
        waitUntil("ThinkingData app start") { thinkingData("ta_app_start").isNotEmpty() }

        // After a restart, one event listed for ThinkingData (tutorial) and one not listed
        // (load_role) are tracked; only the listed one may reach ThinkingData.
        startGame(showLogin = false)
        awaitRequest("/spa/Button/trackinginfo", 2)
        val sdk = SplayGameSDK.getInstance()
        sdk.trackEvent(game, "vtc_complete_load_role")
        sdk.trackCompleteTutorial(game, "hero", true)
        awaitLogged("vtc_complete_load_role", "vtc_complete_tutorial")
        waitUntil("ThinkingData tutorial") { thinkingData("vtc_complete_tutorial").isNotEmpty() }

        // The restart must not send first open to ThinkingData again.
        assertEquals(1, thinkingData("vtc_complete_first_open").size)
        assertEquals(emptyList<JSONObject>(), thinkingData("vtc_complete_load_role"))
        assertTrue(server.thinkingDataEvents.all { it.getString("#app_id") == "standin-td-app" })
    }

    @Test
    fun theReferrersSourceIsTheAgencyIdThatRequestsCarry() {
        // A parameter with no value and a trailing '&' are passed over.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source%3Dagency42%26utm_medium%3Dcpc%26gclid%26"))
        // idle delivers the referrer broadcast before the game starts. The referrer is URL-encoded
        // text, utm_source=agency42&utm_medium=cpc&gclid&, and only utm_source is checked.
        idle()
        startGame()
        awaitRequest("/accountapiv4/server/check_device.aspx")
        awaitLogged("vtc_complete_first_open")

        assertEquals("agency42", server.lastParams("/accountapiv4/server/check_device.aspx")!!["agency_id"])
        assertEquals("agency42", logged("vtc_complete_first_open")!!.getString("agency_id"))
    }

    /**
     * Builds the game with the link as its intent data and without the login form, the way a link
     * reopens the game.
     */
    private fun open(link: String) = Robolectric.buildActivity(ExampleGameActivity::class.java,
        Intent(app, ExampleGameActivity::class.java).setData(Uri.parse(link)).putExtra(ExampleGameActivity.EXTRA_SHOW_LOGIN, false)).setup()

    @Test
    fun aDeepLinksPayloadReachesTheServerOnceAfterTheLogin() {
        val confirm = "/accountapiv4/login/ConfirmDeeplink"
        open("kestrelgame://promo?payload=chest-99")
        // The payload is sent only after a login, and the request must carry the stored access
        // token.
        playerLoggedIn()
        awaitRequest(confirm)
        assertEquals("chest-99", server.lastParams(confirm)!!["payload"])
        assertEquals(prefs.getAccessToken(), server.lastParams(confirm)!!["access_token"])

        // The game started again logs the stored session in.
        val before = actions.size
        // Restarting logs the stored session in again; the pending flag must be cleared and the
        // confirm count must stay at one.
        startGame()
        awaitBroadcast("com.brileren.login.success", before)
        assertFalse(app.deepLinkPending)
        assertEquals(1, server.requests.count { it.endsWith(confirm) })
    }

    @Test
    fun aDeepLinksPayloadIsStoredOncePerLink() {
        open("splaygame://open?payload=gift42")
        assertEquals("gift42", prefs.getPayload())
        // The stored payload is cleared by hand, so storing the same link again would show.
        prefs.setPayload("")
        // The same link again (the game reopened with it) is not handled a second time.
        open("splaygame://open?payload=gift42")
        assertEquals("", prefs.getPayload())

        // operationPayload is stored under its own preference key and leaves the payload empty.
        open("splaygame://open?operationPayload=op7")
        assertEquals("op7", prefs.store!!.getString("com.valraren.gamesdk.pref.operationPayload", null))
        assertEquals("", prefs.getPayload())
    }
}

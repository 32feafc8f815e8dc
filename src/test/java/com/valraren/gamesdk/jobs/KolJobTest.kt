package com.valraren.gamesdk.jobs

import com.brileren.internal.PreferencesHelper
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Issue 17: the KOL (sponsor) code entry and the daily KOL popup, against the stand-in. */
class KolJobTest : StandInTest() {

    private val start = "/accountapiv4/server/sponsor_start.aspx"
    private val check = "/accountapiv4/server/sponsor_newinfo.aspx"
    private val support = "/inf/support/submitSupport"

    @Before
    fun hostKolToken() {
        // The game's manifest gives the SDK its KOL token.
        setMetaData("kol_token", KOL_TOKEN)
    }

    @Test
    fun anAcceptedCodeIsSavedSentAndSubmittedWithTheRefreshedToken() {
        openCodeEntry()
        type(R.id.edt_username_kol, "KOL2024")
        click(R.id.btn_ok)
        awaitRequest(support)

        assertEquals(app.getString(R.string.code_kol_success), toast())
        assertEquals("KOL2024", prefs.getSponsorCode())
        assertEquals(KOL_TOKEN, server.lastBearer(start))
        assertEquals("KOL2024", server.account("player1")!!.getString("sponsor_code"))
        // submitSupport carries the token authenTokenSdk gave, and the code.
        assertTrue(server.lastBearer(support)!!.startsWith("kol-"))
        assertEquals("KOL2024", server.lastParams(support)!!["code"])
        assertFalse(dialog()?.let { dialogTexts(it).contains(app.getString(R.string.kol_title)) } ?: false)
    }

    @Test
    fun aRefusedCodeIsToldAndTheEntryStaysOpen() {
        val entry = openCodeEntry()
        type(R.id.edt_username_kol, "NOPE")
        click(R.id.btn_ok)
        waitUntil("the refusal") { toast() == app.getString(R.string.code_kol_invail) }
        assertTrue(entry.isShowing)
        assertEquals("", server.account("player1")!!.getString("sponsor_code"))
    }

    @Test
    fun theDailyPopupAsksForACodeOncePerDay() {
        playerLoggedIn()
        SplayGameSDK.instance!!.checkShowPopupKOL()
        awaitRequest(check)
        assertEquals(KOL_TOKEN, server.lastBearer(check))
        awaitDialog().dismiss()

        // The same day: no second check.
        SplayGameSDK.instance!!.checkShowPopupKOL()
        idleFor(1000)
        assertEquals(1, server.requests.count { it.endsWith(check) })

        // Another day, an error answer with 1011: the code entry again.
        newDay()
        server.failNext(check, 400, """{"code":"1011","message":"No sponsor code yet"}""")
        SplayGameSDK.instance!!.checkShowPopupKOL()
        awaitRequest(check, 2)
        assertTrue(dialogTexts(awaitDialog()).contains(app.getString(R.string.kol_title)))
        dialog()!!.dismiss()

        // Another day, any other code: only the day is counted.
        newDay()
        server.failNext(check, 200, """{"code":"1000","message":"Sponsor code already entered"}""")
        SplayGameSDK.instance!!.checkShowPopupKOL()
        awaitRequest(check, 3)
        idleFor(1000)
        assertEquals(null, dialog())
    }

    private fun newDay() = PreferencesHelper.putString(app, prefs.userId + "_KEY_KOL_DAY", "01/01/2000")

    /** showListKOL: the role exists, so the KOL screen opens the code entry over the game and closes. */
    private fun openCodeEntry(): android.app.Dialog {
        playerLoggedIn()
        SplayGameSDK.instance!!.showListKOL()
        awaitRequest("/accountapiv4/server/query_role_exist.aspx")
        openScreen()
        assertTrue(screen.isFinishing)
        val entry = awaitDialog()
        assertTrue(dialogTexts(entry).contains(app.getString(R.string.kol_title)))
        return entry
    }

    companion object {
        const val KOL_TOKEN = "host-kol-token"
    }
}

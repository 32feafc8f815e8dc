/*
 * End-to-end tests of the SDK's register flows, run through StandInTest's helpers: each test opens
 * the login screen's register tab, fills forms by view id, then checks the screens reached and
 * what the server recorded. Username registration goes from RegisterAccountFragment to
 * RegisterSuccessFragment, through AccountSelectFragment when the name is taken. Mobile
 * registration goes from RegisterMobileFragment to ConfirmMobileFragment, where the code the
 * server made is read back with lastOtp and typed in. Success means a login-success broadcast with
 * the expected session and a finishing screen.
 */
package com.valraren.gamesdk.jobs

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import com.brileren.internal.AccountSelectFragment
import com.brileren.internal.ConfirmMobileFragment
import com.brileren.internal.RegisterAccountFragment
import com.brileren.internal.RegisterMobileFragment
import com.brileren.internal.RegisterSuccessFragment
import com.brileren.internal.WebFragment
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterJobTest : StandInTest() {

    private val mobile = "0987654321"

    /** Opens the login screen and its register tab. */
    private fun openRegisterTab() {
        startGame()
        openScreen()
        (find(R.id.tabs) as TabLayout).getTabAt(1)!!.select()
        idle()
    }

    @Test
    fun registerByUsernameShowsTheAccountAndFinishBroadcastsTheSession() {
        openRegisterTab()
        assertTrue(topFragment() is RegisterAccountFragment)
        submitRegistration("newplayer")
        awaitTop(RegisterSuccessFragment::class.java)
        assertTrue(screenTexts().toString(), screenTexts().contains("newplayer"))

        // The login-success broadcast comes only after finish is tapped; awaitLoginSession reads
        // the session it carries, and the screen must be finishing afterwards.
        click(R.id.btn_finish)
        val session = awaitLoginSession()
        assertEquals("newplayer", session.userName)
        assertEquals("abc12345", server.account("newplayer")!!.getString("password"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aTakenNameOffersTheServersSuggestionsAndTheChosenOneIsRegistered() {
        openRegisterTab()
        // player1 is a seed account, so this name is taken and the server answers with three
        // suggestions instead of registering it.
        submitRegistration("player1")
        awaitTop(AccountSelectFragment::class.java)
        val group = find(R.id.rg_accounts) as RadioGroup
        val names = (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() }
        assertEquals(listOf("player11", "player12", "player13"), names)

        (group.getChildAt(1) as RadioButton).isChecked = true
        click(R.id.btn_next)
        awaitTop(RegisterSuccessFragment::class.java)
        assertTrue(screenTexts().toString(), screenTexts().contains("player12"))
        assertEquals("abc12345", server.account("player12")!!.getString("password"))
    }

    @Test
    fun theFormStopsAShortNameBeforeAnyRequest() {
        openRegisterTab()
        // Two characters fail the form's own check, so nothing is sent; half a second of clock
        // gives any stray request time to appear in server.requests before the test checks that
        // none did.
        submitRegistration("ax")
        idleFor(500)
        assertTrue(topFragment() is RegisterAccountFragment)
        assertTrue(server.requests.none { it.endsWith("/register") })
    }

    private fun submitMobile() {
        click(R.id.btn_mobile_register)
        assertTrue(topFragment() is RegisterMobileFragment)
        submitRegistration(mobile)
        awaitTop(ConfirmMobileFragment::class.java)
    }

    private fun confirm(otp: String) {
        type(R.id.edt_otp_full, otp)
        click(R.id.btn_confirm)
    }

    @Test
    fun registerByMobileConfirmsTheOtpAndBroadcastsTheSession() {
        openRegisterTab()
        submitMobile()
        click(R.id.btn_send_sms)
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("MID OTP $mobile", sms.getStringExtra("sms_body"))

        // lastOtp gives the code the server made for this kind and number, so confirming with it
        // must log the new account in.
        confirm(server.lastOtp("register_mobile", mobile)!!)
        val session = awaitLoginSession()
        assertEquals(mobile, session.userName)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anOtpAlreadySentStillLeadsToTheOtpScreenWithTheNumber() {
        openRegisterTab()
        submitMobile()
        val otp = server.lastOtp("register_mobile", mobile)!!
        // One back press goes back one screen: the register tab (it shows the username form again),
        // and the same number is sent once more.
        screen.onBackPressed()
        assertTrue(topFragment() is RegisterAccountFragment)
        assertFalse(screen.isFinishing)
        submitMobile()
        // Waits until the server has answered register_mobile at least three times, so the
        // resubmitted number has been handled before the earlier code is confirmed.
        awaitRequest("/accountapiv4/server/register_mobile.aspx", 3)

        confirm(otp)
        val session = awaitLoginSession()
        assertEquals(mobile, session.userName)
    }

    @Test
    fun aWrongOtpShowsTheServersMessage() {
        openRegisterTab()
        submitMobile()
        // Picks a code that cannot be the real one: 000000, or 111111 if the server happened to
        // make 000000.
        confirm("000000".takeIf { it != server.lastOtp("register_mobile", mobile) } ?: "111111")
        awaitDialog()
        assertEquals(listOf("Login failed", "The OTP is incorrect or has expired"), dialogTexts().take(2))
        assertEquals(emptyList<String>(), actions)
    }

    @Test
    fun theTermsAndPrivacyLinksOpenTheirPages() {
        openRegisterTab()
        for (page in listOf("tos", "privacy")) {
            // The checkbox label holds two ClickableSpans: index 0 opens the terms page, index 1
            // the privacy page.
            val label = (find(R.id.chbox_tos) as CheckBox).text as Spanned
            val spans = label.getSpans(0, label.length, ClickableSpan::class.java)
            spans[if (page == "tos") 0 else 1].onClick(find(R.id.chbox_tos))
            awaitTop(WebFragment::class.java)
            val web = find(R.id.webview) as WebView
            // The expected address is the server base URL, then /terms/, the page name and
            // _en.html; for example, tos gives .../terms/tos_en.html.
            assertEquals("${server.baseUrl}/terms/${page}_en.html", shadowOf(web).lastLoadedUrl)
            click(R.id.btn_close)
            assertTrue(topFragment() is RegisterAccountFragment)
        }
    }
}

/*
 * Runs the guest (fast-login) flow against the test server that StandInTest provides. Every test
 * begins with guestLogin, which saves a fast-login session in prefs and leaves the bind dialog
 * showing over the game. Each test then takes one path: keep playing as guest, bind the session to
 * a named account, or reach the binding screen through a purchase or the guest profile screen.
 * Assertions read prefs, the dialog and screen texts, and the accounts the server stores.
 */
package com.valraren.gamesdk.jobs

import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import com.brileren.internal.AccountSelectFragment
import com.brileren.internal.RegisterSuccessFragment
import com.brileren.internal.GuestAccountInfoFragment
import com.brileren.internal.RegisterGuestAccountFragment
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuestJobTest : StandInTest() {

    /** Plays as a guest from the login screen; the bind dialog shows over the game. */
    private fun guestLogin() {
        // The order matters: the login screen must be open before its fast-login button can be
        // clicked, and the dialog is awaited only after the fast_login request has been sent.
        startGame()
        openScreen()
        click(R.id.btn_fast_login)
        awaitRequest("/accountapiv4/server/fast_login.aspx")
        awaitDialog()
        returnToGame()
    }

    @Test
    fun aGuestLoginGivesAFastLoginSessionAndPlayingAsGuestBroadcastsIt() {
        guestLogin()
        // A guest session shows as a username starting with "_fastlogin_" and loginType 1; after
        // binding, the other tests expect loginType 0.
        assertTrue(prefs.username!!.startsWith("_fastlogin_"))
        assertEquals(1, prefs.loginType)
        assertEquals(listOf(app.getString(R.string.fast_login_account), app.getString(R.string.later), app.getString(R.string.btn_bind_account)), dialogTexts())
        click(R.id.btn_guest_login)
        assertEquals(prefs.username, awaitLoginSession().userName)
        assertNull(dialog())
    }

    @Test
    fun onTheNextStartTheBindDialogLeadsToBindingWhichReplacesTheSession() {
        guestLogin()
        val guestId = prefs.userId
        dialog()!!.dismiss()
        // The game starts again: check-device answers with the guest session and the dialog asks again.
        startGame()
        // This is the second check_device request of the test, because startGame ran once inside
        // guestLogin; hence the count 2.
        awaitRequest("/accountapiv4/server/check_device.aspx", 2)
        awaitDialog()
        click(R.id.btn_ok)
        assertEquals(prefs.username, awaitLoginSession().userName)
        openScreen()
        assertTrue(topFragment() is RegisterGuestAccountFragment)

        // Binding keeps the guest's userId and replaces only the username, so the game's player id
        // survives the change.
        submitRegistration("boundplayer")
        awaitTop(RegisterSuccessFragment::class.java)
        assertTrue(screenTexts().toString(), screenTexts().contains("boundplayer"))
        assertEquals("boundplayer", prefs.username)
        assertEquals(guestId, prefs.userId)
        assertEquals(0, prefs.loginType)
        assertEquals("abc12345", server.account("boundplayer")!!.getString("password"))

        click(R.id.btn_finish)
        // after = 1 because this test already received one session broadcast, the guest one after
        // btn_ok; the session awaited here is the one that follows btn_finish and carries the
        // bound name.
        assertEquals("boundplayer", awaitLoginSession(after = 1).userName)
    }

    @Test
    fun aTakenNameWhileBindingOffersSuggestions() {
        guestLogin()
        click(R.id.btn_ok)
        openScreen()
        submitRegistration("player1")
        // player1 is already taken on the server, so the account-selection screen appears instead
        // of success. Choosing the first radio button binds the name "player11", as the later
        // assertion shows.
        awaitTop(AccountSelectFragment::class.java)
        val group = find(R.id.rg_accounts) as RadioGroup
        (group.getChildAt(0) as RadioButton).isChecked = true
        click(R.id.btn_next)
        awaitTop(RegisterSuccessFragment::class.java)
        assertEquals("player11", prefs.username)
        assertEquals(0, prefs.loginType)
    }

    @Test
    fun aGuestWhoBuysIsSentToBindTheAccount() {
        guestLogin()
        click(R.id.btn_guest_login)
        // While the player is a guest, a buy opens no purchase screen. It shows the fast-login
        // warning, and OK opens the screen with fragment_name frag_guest_register.
        SplayGameSDK.getInstance().buyInAppItem("com.example.gem60", "order-1")
        awaitDialog()
        assertEquals(app.getString(R.string.lbl_fast_login_warning), dialogTexts()[0])
        click(R.id.btn_ok)
        val screen = openScreen()
        assertEquals("frag_guest_register", screen.intent.getStringExtra("fragment_name"))
        assertTrue(topFragment() is RegisterGuestAccountFragment)
    }

    @Test
    fun theGuestProfileLeadsToBinding() {
        guestLogin()
        game.startActivity(Intent(game, AuthenActivity::class.java)
            .putExtra("com.valraren.gamesdk.view.fast.login.profile", true)
            .putExtra("com.valraren.gamesdk.user_name", prefs.username)
            .putExtra("com.valraren.gamesdk.user_id", prefs.userId))
        openScreen()
        assertTrue(topFragment() is GuestAccountInfoFragment)
        assertTrue(screenTexts().containsAll(listOf(prefs.username!!, prefs.userId!!)))
        click(R.id.btn_finish)
        assertTrue(topFragment() is RegisterGuestAccountFragment)
    }
}

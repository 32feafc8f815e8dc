/*
 * Walks the forgot-password link from the login screen through each branch the user-name lookup
 * can lead to. forgotFor starts the game, opens the login screen, submits a user name and waits
 * for the lookup. mobileStep1 goes on for player1 by mobile and waits for the last-digits check.
 * From there, tests cover a mobile OTP reset and the logins after it, and the e-mail message that
 * returns to the login screen. They also cover wrong digits, a wrong OTP, an account with no
 * contact, an unknown name and an empty name. The server's records (OTPs, account passwords,
 * request list) show what changed or stayed the same.
 */
package com.valraren.gamesdk.jobs

import com.brileren.internal.ForgotPassStep1Fragment
import com.brileren.internal.ForgotPasswordFragment
import com.brileren.internal.ForgotPasswordOtpFragment
import com.brileren.internal.ForgotPasswordStep3Fragment
import com.brileren.internal.LinkAccountFragment
import com.brileren.internal.LoginFragment
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 11: the login screen's forgot-password link, then a reset by e-mail or by mobile OTP. */
class ForgotPasswordJobTest : StandInTest() {

    /** From the game's login screen through the forgot link and the user-name step. */
    private fun forgotFor(username: String) {
        startGame()
        openScreen()
        click(R.id.tv_forgot_password)
        awaitTop(ForgotPasswordFragment::class.java)
        type(R.id.edt_username, username)
        click(R.id.btn_next)
        // The answer to this lookup decides the next screen: the step-1 choice,
        // LinkAccountFragment for an account with no contact, or a toast for an unknown name.
        awaitRequest("/accountapiv4/server/get_user_info_by_name.aspx")
    }

    /** player1's step 1 by mobile with the number's last [digits]. */
    private fun mobileStep1(digits: String) {
        forgotFor("player1")
        awaitTop(ForgotPassStep1Fragment::class.java)
        click(R.id.radio_mobile)
        type(R.id.edt_last_digit, digits)
        click(R.id.btn_next)
        // The server checks the last digits here and issues an OTP only when they match, which the
        // wrong-digits test relies on.
        awaitRequest("/accountapiv4/server/forgot_by_mobile.aspx")
    }

    @Test
    fun byMobileTheNewPasswordLogsInAndTheOldOneNoLonger() {
        mobileStep1("5678")
        awaitTop(ForgotPasswordOtpFragment::class.java)
        // The OTP is read from the server's record for the forgot_password purpose and this user.
        type(R.id.edt_otp_full, server.lastOtp("forgot_password", "player1")!!)
        click(R.id.btn_next)
        awaitTop(ForgotPasswordStep3Fragment::class.java)
        type(R.id.edt_password, "fresh456")
        type(R.id.edt_password_confirm, "fresh456")
        click(R.id.btn_reset_pw)
        awaitDialog()
        // The dialog's texts in order are its title, its message and its button.
        assertEquals(listOf(app.getString(R.string.notice), app.getString(R.string.update_password_successfully), app.getString(R.string.ok)), dialogTexts())
        // The screen is kept before the click because the click finishes it, and openScreen(from =
        // reset) looks for the next activity it started.
        val reset = screen
        clickDialogButton()

        // LoginRedirectListener: the reset screen closes and the login screen opens again.
        assertTrue(reset.isFinishing)
        openScreen(from = reset)
        awaitTop(LoginFragment::class.java)
        submitLogin("player1")
        awaitDialog()
        // The old password is now refused with the server's message.
        assertEquals("Incorrect username or password", dialogTexts()[1])
        clickDialogButton()
        submitLogin("player1", "fresh456")
        awaitBroadcast("com.brileren.login.success")
        // The server's stored password is the new one, showing that the reset reached the account.
        assertEquals("fresh456", server.account("player1")!!.getString("password"))
    }

    @Test
    fun byEmailTheServersMessageThenTheLoginScreen() {
        forgotFor("mailonly1")
        awaitTop(ForgotPassStep1Fragment::class.java)
        // Only the e-mail option is offered, already chosen.
        assertEquals(listOf(app.getString(R.string.email) + " ma***@mail.example"), screenTexts().filter { it.contains("@") })
        click(R.id.btn_next)
        awaitDialog()
        assertEquals("A password reset link has been sent to ma***@mail.example", dialogTexts()[1])
        val reset = screen
        clickDialogButton()

        // LoginMethodsClickListener: the login screen again, with the configuration's methods.
        assertTrue(reset.isFinishing)
        openScreen(from = reset)
        awaitTop(LoginFragment::class.java)
        // The fast-login button is present, so the login screen shows the methods from the
        // configuration.
        assertTrue(screenTexts().contains(app.getString(R.string.btn_fast_login)))
    }

    @Test
    fun wrongLastDigitsStayOnStepOneWithTheServersMessage() {
        mobileStep1("1111")
        // The toast shows the server's own message rather than a resource string.
        waitUntil("the toast") { toast() == "The digits do not match the account's mobile number" }
        assertTrue(topFragment() is ForgotPassStep1Fragment)
        // A mismatch issues no OTP, so none is recorded for player1.
        assertEquals(null, server.lastOtp("forgot_password", "player1"))
    }

    @Test
    fun aWrongOtpShowsTheServersMessageAndStaysOnTheOtpStep() {
        mobileStep1("5678")
        awaitTop(ForgotPasswordOtpFragment::class.java)
        val otp = server.lastOtp("forgot_password", "player1")!!
        // Picks a code that surely differs from the real one: 111111 if the real code is 000000,
        // else 000000.
        type(R.id.edt_otp_full, if (otp == "000000") "111111" else "000000")
        click(R.id.btn_next)
        awaitDialog()
        assertEquals(listOf(app.getString(R.string.notice), "The OTP is incorrect or has expired", app.getString(R.string.ok)), dialogTexts())
        clickDialogButton()
        assertTrue(topFragment() is ForgotPasswordOtpFragment)
        // The wrong OTP left the password unchanged.
        assertEquals("secret123", server.account("player1")!!.getString("password"))
    }

    @Test
    fun noContactGoesToLinkAccountAnUnknownNameIsToldSoAnEmptyOneAsksNothing() {
        forgotFor("nolink1")
        awaitTop(LinkAccountFragment::class.java)
        // Back from the link screen returns to the user-name step, so the next name can be tried
        // there.
        click(R.id.btn_back)
        awaitTop(ForgotPasswordFragment::class.java)
        type(R.id.edt_username, "nobody9")
        click(R.id.btn_next)
        // The second lookup request, for the unknown name.
        awaitRequest("/accountapiv4/server/get_user_info_by_name.aspx", 2)
        waitUntil("the toast") { toast() == app.getString(R.string.account_not_exist) }
        assertTrue(topFragment() is ForgotPasswordFragment)
        type(R.id.edt_username, "")
        click(R.id.btn_next)
        // The count is still 2, so an empty name is stopped on the device before any request is
        // sent.
        assertEquals(2, server.requests.count { it.endsWith("/get_user_info_by_name.aspx") })
    }
}

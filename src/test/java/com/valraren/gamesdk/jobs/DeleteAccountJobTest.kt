package com.valraren.gamesdk.jobs

import android.view.View
import com.brileren.internal.RemoveUserStep2Fragment
import com.brileren.internal.RemoveUserStep1Fragment
import com.brileren.internal.LoginFragment
import com.brileren.internal.OtpConfirmFragment
import com.brileren.internal.RemoveUserFragment
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 13: SplayGameSDK.deleteUser() and the ways through the delete screens. */
class DeleteAccountJobTest : StandInTest() {

    private val success = "com.brileren.login.success"

    /** Logs in on the login screen (the guest with [username] null), past the link or bind reminder, back in the game. */
    private fun logIn(username: String?, password: String = "secret123"): SplaySession {
        val before = actions.count { it == success }
        if (username == null) click(R.id.btn_fast_login) else submitLogin(username, password)
        waitUntil("login") { actions.count { it == success } > before || dialog()?.findViewById<View>(R.id.btn_guest_login) != null }
        if (actions.count { it == success } == before) click(R.id.btn_guest_login)
        return awaitLoginSession(before)
    }

    /** The game logs [username] in, then calls deleteUser(); an account with a password gives it again. */
    private fun deleteScreen(username: String?, password: String = "secret123") {
        startGame()
        openScreen()
        logIn(username)
        returnToGame()
        SplayGameSDK.getInstance().deleteUser()
        openScreen()
        if (username == null) return
        awaitTop(RemoveUserFragment::class.java)
        assertEquals(username, (find(R.id.edt_username) as android.widget.TextView).text.toString())
        type(R.id.edt_password, password)
        click(R.id.btn_next)
        awaitRequest("/accountapiv4/server/login", 2)
    }

    /** Finish on the account info screen. */
    private fun finish() {
        awaitTop(RemoveUserStep1Fragment::class.java)
        click(R.id.btn_finish)
    }

    /** The removed-account dialog (countdown) confirmed: the screen closes and the SDK logs out and shows the login screen. */
    private fun confirmRemovedAndLoggedOut(message: String) {
        waitUntil("the removed-account dialog") { dialog()?.findViewById<View>(R.id.lbl_content) != null }
        assertEquals(listOf(message), dialogTexts().take(1))
        // Back does not close it: only its OK goes on.
        dialog()!!.onBackPressed()
        assertTrue(dialog()?.findViewById<View>(R.id.lbl_content) != null)
        val deleting = screen
        click(R.id.btn_ok)
        assertTrue(deleting.isFinishing)
        awaitBroadcast("com.brileren.logout.success")
        openScreen()
        awaitTop(LoginFragment::class.java)
    }

    @Test
    fun aGuestWithNoContactIsDeletedThenLoggedOut() {
        startGame()
        openScreen()
        val guest = logIn(null).userName!!
        returnToGame()
        SplayGameSDK.getInstance().deleteUser()
        openScreen()
        finish()
        awaitRequest("/accountapiv4/server/delete.aspx")
        confirmRemovedAndLoggedOut("Your account has been deleted")
        assertNull(server.account(guest))
        // A fast login on this device now makes a new guest.
        assertNotEquals(guest, logIn(null).userName)
    }

    @Test
    fun byMobileTheOtpDeletesThenLogsOutAndTheAccountNoLongerLogsIn() {
        deleteScreen("player1")
        finish()
        awaitTop(RemoveUserStep2Fragment::class.java)
        click(R.id.radio_mobile)
        type(R.id.edt_last_digit, "5678")
        click(R.id.btn_next)
        awaitTop(OtpConfirmFragment::class.java)
        type(R.id.edt_otp_full, server.lastOtp("forgot_password", "player1")!!)
        click(R.id.btn_next)
        awaitRequest("/accountapiv4/server/delete_by_mobile.aspx")
        confirmRemovedAndLoggedOut("Your account has been deleted")
        submitLogin("player1")
        awaitDialog()
        assertEquals("Incorrect username or password", dialogTexts()[1])
    }

    @Test
    fun byEmailTheServersMessageThenTheAccountIsGone() {
        deleteScreen("mailonly1")
        finish()
        awaitTop(RemoveUserStep2Fragment::class.java)
        click(R.id.btn_next)
        awaitDialog()
        assertEquals("Your account has been deleted; a confirmation was sent to ma***@mail.example", dialogTexts()[1])
        val deleting = screen
        clickDialogButton()
        assertTrue(deleting.isFinishing)
        assertNull(server.account("mailonly1"))
        // Asked again, the SDK is told the account does not exist.
        SplayGameSDK.getInstance().deleteUser()
        awaitRequest("/accountapiv4/server/get_user_info_by_name.aspx", 3)
        waitUntil("the toast") { toast() == app.getString(R.string.account_not_exist) }
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndDeletesNothing() {
        deleteScreen("nolink1", password = "wrong")
        awaitDialog()
        assertEquals(listOf(app.getString(R.string.title_login_err), "Incorrect username or password", app.getString(R.string.ok)), dialogTexts())
        clickDialogButton()
        assertTrue(topFragment() is RemoveUserFragment)
        assertTrue(server.account("nolink1") != null)
    }
}

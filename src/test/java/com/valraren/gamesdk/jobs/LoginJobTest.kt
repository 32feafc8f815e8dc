/*
 * Tests the SDK's login and logout paths against the test server: password login, Google and
 * Facebook sign-in, the account-link reminder, logout success and failure, a wrong password, and
 * the device check made when the game starts with a saved session. Each test drives the real
 * screens. It then checks the session saved in prefs, the broadcast actions collected in actions,
 * the requests the server logged, and whether the screen activity finished. logIn and
 * assertPartnerLogin hold the steps that several tests share.
 */
package com.valraren.gamesdk.jobs

import android.app.Activity
import android.content.Intent
import com.android.volley.RequestQueue
import com.brileren.internal.FacebookUserInfoCallback
import com.brileren.internal.LoginFragment
import com.brileren.internal.SplayApi
import com.facebook.AccessToken
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginJobTest : StandInTest() {

    /**
     * Asserting LoginFragment before submitting makes a test fail at this step if startGame opened
     * some other screen.
     */
    private fun logIn(name: String, password: String = "secret123") {
        startGame()
        openScreen()
        assertTrue(topFragment() is LoginFragment)
        submitLogin(name, password)
    }

    /** The partner login reached the success path: session saved, screen closed, account-link check asked. */
    private fun assertPartnerLogin(userName: String, emailField: String, email: String) {
        // Partner usernames are the provider prefix plus the partner id, e.g. "google_g-1001", and
        // each provider has its own e-mail field on the server account, such as google_email or
        // facebook_email.
        awaitRequest("/accountapiv4/server/get_user_info.aspx")
        assertEquals(userName, prefs.getUserName())
        assertEquals(email, server.account(userName)!!.getString(emailField))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun passwordLoginSavesTheSessionBroadcastsItAndClosesTheScreen() {
        logIn("player1")
        val session = awaitLoginSession()

        assertEquals("player1", session.userName)
        assertEquals(session.accessToken, prefs.getAccessToken())
        assertEquals("player1", prefs.getUserName())
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // player1 has a mobile and an e-mail: the account-link check lets the login straight through.
        assertTrue(server.requests.contains("POST /accountapiv4/server/get_user_info.aspx"))
    }

    @Test
    fun anAccountWithoutMobileAndEmailIsRemindedToLinkItThenLoggedIn() {
        // nolink1 has neither mobile nor e-mail, so the reminder dialog appears and nothing is
        // broadcast until btn_guest_login lets the login through.
        logIn("nolink1")
        awaitDialog()
        assertEquals(emptyList<String>(), actions)

        click(R.id.btn_guest_login)
        val session = awaitLoginSession()
        assertEquals("nolink1", session.userName)
    }

    @Test
    fun whenTheAccountLinkCheckCannotReachTheServerNothingIsBroadcast() {
        server.failNext("/accountapiv4/server/get_user_info.aspx", 503, "")
        startGame()
        var answered = false
        // Volley raises REQUEST_FINISHED whether the request succeeded or failed. Waiting on this
        // flag, rather than on a broadcast, is needed because the expected outcome here is that
        // nothing is broadcast at all.
        SplayApi.requestQueue!!.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.url.contains("get_user_info")) answered = true
        }
        openScreen()
        submitLogin("nolink1")
        waitUntil("the failed account-link check") { answered }
        assertEquals(emptyList<String>(), actions)
        assertNull(dialog())
    }

    @Test
    fun theGoogleAnswerLogsInThroughLoginGoogle() {
        startGame()
        openScreen()
        click(R.id.btn_login_google)
        // The Google button starts the sign-in activity for result from the screen. The test
        // answers that same intent with receiveResult, as the sign-in screen would.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LoginFragment.RC_GOOGLE_SIGN_IN, signIn.requestCode)

        // Google's sign-in screen answers with the account it signed in (zaa: the library's reader of a stored account).
        val account = GoogleSignInAccount.zaa(
            JSONObject().put("id", "g-1001").put("email", "g1001@mail.example").put("displayName", "G Player")
                .put("expirationTime", "9999999999").put("obfuscatedIdentifier", "g-1001").put("grantedScopes", JSONArray()).toString()
        )
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertPartnerLogin("google_g-1001", "google_email", "g1001@mail.example")
    }

    @Test
    fun theFacebookAnswerLogsInThroughLoginFacebook() {
        startGame()
        openScreen()
        val login = topFragment() as LoginFragment
        // Calls the fragment's FacebookUserInfoCallback directly with a user-info answer, so no
        // Facebook login screen is needed. The answer carries only id, email, name and
        // token_for_business.
        val token = AccessToken("fb-token", "fb-app", "fb-2002", null, null, null, null, null, null, null)
        val me = JSONObject().put("id", "fb-2002").put("email", "fb2002@mail.example").put("name", "F Player")
            .put("token_for_business", "tfb-2002")
        FacebookUserInfoCallback(login, LoginResult(token, null, setOf(), setOf())).onCompleted(me, null)
        assertPartnerLogin("facebook_fb-2002", "facebook_email", "fb2002@mail.example")
    }

    @Test
    fun logoutClearsTheSessionBroadcastsAndOpensTheLoginScreen() {
        playerLoggedIn()

        SplayGameSDK.getInstance().logout(true)
        awaitBroadcast("com.brileren.logout.success")
        assertTrue(server.requests.contains("POST /accountapiv4/server/logout"))
        assertNull(prefs.getAccessToken())
        openScreen()
        assertTrue(topFragment() is LoginFragment)
    }

    @Test
    fun aFailedLogoutBroadcastsTheErrorAndKeepsTheSession() {
        playerLoggedIn()
        val token = prefs.getAccessToken()

        // A 500 on the logout request makes the SDK broadcast logout.error and keep the stored
        // access token unchanged.
        server.failNext("/accountapiv4/server/logout", 500, "{}")
        SplayGameSDK.getInstance().logout(false)
        awaitBroadcast("com.brileren.logout.error")
        assertEquals(token, prefs.getAccessToken())
        assertTrue(actions.toString(), "com.brileren.logout.success" !in actions)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndAnEmptyFieldSendsNothing() {
        // The empty password is submitted first. Typing "wrong" and clicking again sends the
        // login, and the server refuses it with the message asserted below.
        logIn("player1", "")
        type(R.id.edt_password, "wrong")
        click(R.id.btn_login)
        awaitDialog()
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Incorrect username or password"))
        // The empty password was caught by the form: only the second tap reached the server.
        assertEquals(1, server.requests.count { it.endsWith("/server/login") })
        assertEquals(emptyList<String>(), actions)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aLockedAccountAtTheDeviceCheckClearsTheSessionAndShowsTheLockDialog() {
        playerLoggedIn()

        // After setLocked, the next device check answers with the lock. The token is cleared, but
        // the only action is still the login broadcast from playerLoggedIn.
        server.setLocked("player1")
        startGame()
        awaitDialog()
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This account is locked"))
        assertNull(prefs.getAccessToken())
        assertEquals(listOf("com.brileren.login.success"), actions)

        // Closing it tries the device check again, which with no session opens the login screen.
        click(R.id.btn_cancel)
        openScreen()
        assertTrue(topFragment() is LoginFragment)
    }

    @Test
    fun aNetworkErrorAtTheDeviceCheckClearsTheSessionAndOpensLoginWhoseCancelReachesTheGame() {
        playerLoggedIn()

        server.failNext("/accountapiv4/server/check_device.aspx", 503, "")
        startGame()
        waitUntil("the login screen") { shadowOf(game).peekNextStartedActivityForResult() != null }
        // The login screen is started for result from the game with request code 10024.
        // peekNextStartedActivityForResult reads that intent without consuming it.
        assertEquals(10024, shadowOf(game).peekNextStartedActivityForResult()!!.requestCode)
        openScreen()
        assertNull(prefs.getAccessToken())
        assertTrue(topFragment() is LoginFragment)

        // Going back from the login screen and returning to the game ends in the login.cancel
        // broadcast.
        screen.onBackPressedDispatcher.onBackPressed()
        returnToGame()
        awaitBroadcast("com.brileren.login.cancel")
    }
}

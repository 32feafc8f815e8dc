/*
 * Starts the SDK against the test server and checks the order of its startup requests and what the
 * player sees. On a first start, a reachability GET comes before the configuration request, which
 * comes before check_device, and showLoginForm then puts LoginFragment on top inside an
 * AuthenFragment. No broadcast has been sent at that point. After an earlier login, a second start
 * logs in through check_device alone and opens no activity.
 */
package com.valraren.gamesdk.core

import com.brileren.internal.AuthenFragment
import com.brileren.internal.LoginFragment
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginFormStartTest : StandInTest() {

    @Test
    fun initGetsTheConfigurationAndShowLoginFormOpensTheLoginScreen() {
        startGame()
        val screen = openScreen()

        // The reachability probe, then the configuration, then the device check that showLoginForm waited for.
        val asked = server.requests
        val config = asked.indexOf("POST /accountapiv4/server/get_config.aspx")
        // indexOf gives -1 when a request is missing, so the range 0 until config requires the
        // probe to exist and to come before the configuration. The full list is the failure
        // message.
        assertTrue(asked.toString(), asked.indexOf("GET /") in 0 until config)
        assertTrue(asked.toString(), config < asked.indexOf("POST /accountapiv4/server/check_device.aspx"))
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.container) is AuthenFragment)
        assertTrue(topFragment() is LoginFragment)
        val texts = screenTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf(app.getString(R.string.title_login), app.getString(R.string.btn_fast_login))))
        // Only showing the form sends no broadcast, so the recorded action list stays empty.
        assertEquals(emptyList<String>(), actions)
    }

    @Test
    fun aStoredSessionLogsInThroughCheckDeviceWithoutAScreen() {
        playerLoggedIn()

        // The game starts again: the session the login stored answers check-device.
        startGame()
        // after = 1 skips the login that playerLoggedIn already reported, so the session returned
        // is the one from this restart.
        val session = awaitLoginSession(after = 1)

        assertEquals("player1", session.userName)
        // One check_device per start: the first from playerLoggedIn's start, the second from this
        // restart.
        assertEquals(2, server.requests.count { it.endsWith("/check_device.aspx") })
        // The game activity launched nothing, so the login came without any screen.
        assertNull(shadowOf(game).peekNextStartedActivityForResult())
    }
}

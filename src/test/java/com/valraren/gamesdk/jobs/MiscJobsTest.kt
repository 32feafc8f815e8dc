/*
 * Covers SDK features outside login and purchase: the server's bad-word list, Facebook post and
 * invite, app rating, avatar upload, push-alert dialogs, the saved UI language, and the logout
 * when play time ends. Listener answers are collected in answers as "ok …" or "error …" strings,
 * so a single list comparison checks both their content and their order. answerFacebookScreen
 * plays the part of the Facebook activity that the SDK starts from the game, and returns the given
 * result code and data to the game.
 */
package com.valraren.gamesdk.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brileren.internal.BaseFragment
import com.brileren.internal.LoginFragment
import com.facebook.FacebookActivity
import com.facebook.internal.NativeProtocol
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MiscJobsTest : StandInTest() {

    /**
     * A getter, so every use reads the current SDK instance instead of one captured when the test
     * object is built.
     */
    private val sdk get() = SplayGameSDK.getInstance()
    private val answers = ArrayList<String>()

    /** Hands the game the answer of the Facebook screen the SDK started from it, as that screen returns it. */
    private fun answerFacebookScreen(resultCode: Int, data: (Intent) -> Intent?) {
        val started = shadowOf(game).nextStartedActivityForResult
        // Fails unless the next activity the game started for result is FacebookActivity. data
        // receives that started intent so a protocol result can be built from it.
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        shadowOf(game).receiveResult(started.intent, resultCode, data(started.intent))
    }

    @Test
    fun badWordsFromTheServerAreMaskedAndRefusedInNames() {
        startGame(showLogin = false)
        // The list arrives asynchronously after startGame, so waiting until "crap" comes back
        // changed shows that the list is loaded.
        waitUntil("the bad-word list") { sdk.filterBadWords("crap") != "crap" }

        // Each bad word becomes asterisks of its own length, whatever its case, and punctuation
        // and spacing are kept. For example, "go away   loser" becomes "** ****   *****": 2, 4 and
        // 5 letters with the three spaces intact.
        assertEquals("you ****, **** ****!", sdk.filterBadWords("you Crap, dumb head!"))
        assertEquals("ok ** ****   *****", sdk.filterBadWords("ok go away   loser"))
        // validateName is false when a listed word appears, even in another case or with doubled
        // spaces ("Dumb  Head"), and for a blank name. filterBadWords turns null into "" and
        // returns whitespace as is.
        assertEquals(listOf(false, false, true), listOf(sdk.validateName("Darn1 darn"), sdk.validateName("Dumb  Head"), sdk.validateName("Hero")))
        assertEquals(listOf("", "  "), listOf(sdk.filterBadWords(null), sdk.filterBadWords("  ")))
        assertEquals(false, sdk.validateName(" "))
    }

    @Test
    fun beforeTheListIsLoadedTextComesBackUnchanged() {
        server.failNext("/spa/content/badwords", 500, "{}")
        startGame(showLogin = false)
        awaitRequest("/spa/content/badwords")
        // idleFor gives the failed list request time to be handled. Text then passes unmasked, and
        // "crap" is a valid name.
        idleFor(200)

        assertEquals("you crap, dumb head", sdk.filterBadWords("you crap, dumb head"))
        assertTrue(sdk.validateName("crap"))
    }

    @Test
    fun postFacebookHandsTheShareAnswerToTheGame() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        startGame(showLogin = false)
        val listener = object : OnPostFacebookListener {
            override fun onSuccess(message: String) { answers.add("ok $message") }
            override fun onError(message: String) { answers.add("error $message") }
        }
        sdk.postFacebook("https://game.example/event", game, listener)
        // The share went through: the result carries the call of the request and no error.
        answerFacebookScreen(Activity.RESULT_OK) { NativeProtocol.createProtocolResultIntent(it, Bundle(), null) }
        assertEquals(listOf("ok postFacebook success"), answers)

        // Passing the application instead of the game activity makes postFacebook fail, and the
        // failure reaches onError as the second answer, beginning "Exception".
        sdk.postFacebook("https://game.example/event", app, listener)
        assertTrue(answers.toString(), answers[1].startsWith("error Exception"))
    }

    @Test
    fun inviteFacebookHandsTheLoginAnswerToTheGame() {
        startGame(showLogin = false)
        sdk.inviteFacebook(game, object : OnInviteFacebookListener {
            override fun onSuccess(message: String) { answers.add("ok $message") }
            override fun onError(message: String) { answers.add("error $message") }
        })
        // The player closed the login.
        answerFacebookScreen(Activity.RESULT_CANCELED) { null }
        // A cancelled Facebook result is reported through onError as "inviteFacebook cancel".
        assertEquals(listOf("error inviteFacebook cancel"), answers)
    }

    @Test
    fun rateAppWithoutAStoreEndsInOnError() {
        startGame(showLogin = false)
        sdk.rateApp(game, object : OnrateappListener {
            override fun onSuccess(message: String) { answers.add("ok $message") }
            override fun onError(message: String) { answers.add("error $message") }
        })
        // The review answer comes asynchronously. With no store present, it ends in onError with
        // "rateApp failed".
        waitUntil("the review answer") { answers.isNotEmpty() }
        assertEquals(listOf("error rateApp failed"), answers)
    }

    @Test
    fun uploadImageStoresTheAvatarAndTheLinkIsBuiltFromTheUserId() {
        playerLoggedIn()
        sdk.uploadImage("data:image/png;base64,iVBORw0KGgo=", object : OnUploadImageListener {
            override fun onSuccess(message: String) { answers.add("ok $message") }
            override fun onError() { answers.add("error") }
        })
        waitUntil("the upload answer") { answers.isNotEmpty() }

        assertEquals(listOf("ok Upload successful"), answers)
        val account = server.account("player1")!!
        assertTrue(account.getBoolean("has_avatar"))
        val id = account.getString("user_id").toLong()
        // The link nests the user id in folders by integer division: id 12345678 gives
        // .../12/12345/12345678/12345678.png.200.200.cache.
        assertEquals("http://media.portal.example/avatar/account/${id / 1000000}/${id / 1000}/$id/$id.png.200.200.cache", sdk.getAvatarLink())
    }

    @Test
    fun aSecurityAlertPushShowsItsMessageAndNothingElseDoes() {
        startGame(showLogin = false)
        // A NEWS push and a SECURITY_ALERT without a message show nothing; only an alert with a
        // message shows a dialog. An intent with fragment_name popup_notify_app shows its title
        // and body instead.
        sdk.showNotifyWarringWhenLogin(Intent().putExtra("custom_data", """{"type":"NEWS","title":"News","message":"Read it"}"""))
        sdk.showNotifyWarringWhenLogin(Intent().putExtra("custom_data", """{"type":"SECURITY_ALERT","title":"Alert"}"""))
        assertNull(dialog())

        sdk.showNotifyWarringWhenLogin(Intent().putExtra("custom_data", """{"type":"SECURITY_ALERT","title":"Alert","message":"New login"}"""))
        assertEquals(listOf("Alert", "New login", "OK"), dialogTexts())
        clickDialogButton()
        sdk.showNotifyWarringWhenLogin(Intent().putExtra("fragment_name", "popup_notify_app").putExtra("title", "Notice").putExtra("body", "Password changed"))
        assertEquals(listOf("Notice", "Password changed", "OK"), dialogTexts())
    }

    @Test
    fun thePopupNotifyAppScreenShowsTheAlertAndOkClosesIt() {
        // Builds AuthenActivity directly with the popup fragment name. Here the dialog texts come
        // from title_dialog and message_dialog, and OK finishes the activity.
        val intent = Intent(app, AuthenActivity::class.java).putExtra("fragment_name", "popup_notify_app")
            .putExtra("title_dialog", "Alert").putExtra("message_dialog", "New login")
        screenController = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup()
        screen = screenController.get()
        idle()

        assertEquals(listOf("Alert", "New login", "OK"), dialogTexts())
        clickDialogButton()
        assertTrue(screen.isFinishing)
    }

    @Test
    @Config(qualifiers = "fr")
    fun theSavedLanguageIsAppliedToTheScreensAndCarriedByRequests() {
        // The device speaks French; the configuration offers "vi|en", so English is saved.
        startGame()
        openScreen()
        assertEquals("en", prefs.getLanguage())
        assertEquals("en", game.resources.configuration.locales[0].language)
        assertEquals("en", screen.resources.configuration.locales[0].language)

        val old = screen
        (topFragment() as BaseFragment).switchToAuthen("vi", arrayListOf("LOGIN_SCOIN"))
        assertTrue(old.isFinishing)
        openScreen(from = old)
        assertTrue(topFragment() is LoginFragment)
        assertEquals("vi", screen.resources.configuration.locales[0].language)

        startGame()
        // This is the test's second check_device request. The new start applies the saved "vi" to
        // the game's resources and sends it as lang.
        awaitRequest("/accountapiv4/server/check_device.aspx", 2)
        assertEquals("vi", game.resources.configuration.locales[0].language)
        assertEquals("vi", server.lastParams("/accountapiv4/server/check_device.aspx")!!["lang"])
    }

    @Test
    fun playTimeEndLogsThePlayerOutToTheLoginScreen() {
        playerLoggedIn()
        // Pressing OK on the play-time-end dialog logs out through the server, broadcasts
        // logout.success, and opens the login screen.
        sdk.checkShowDialogTimePlayGameEnd()
        assertEquals(listOf(app.getString(R.string.title_register_err), app.getString(R.string.message_error_play_game_end), "OK"), dialogTexts())
        clickDialogButton()

        awaitBroadcast("com.brileren.logout.success")
        assertTrue(server.requests.contains("POST /accountapiv4/server/logout"))
        openScreen()
        assertTrue(topFragment() is LoginFragment)
    }
}

package com.valraren.gamesdk.testing

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import cn.thinkingdata.analytics.TDAnalytics
import com.android.volley.RequestQueue
import com.brileren.internal.AnalyticsLogger
import com.brileren.internal.BadWordFilter
import com.brileren.internal.ConfigLoader
import com.brileren.internal.EncryptedSharedPreferences
import com.brileren.internal.PreferenceHelper
import com.brileren.internal.SdkConfig
import com.brileren.internal.SplayApi
import com.valraren.example.ExampleGameActivity
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.SplayApplication
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import com.valraren.standin.StandInServer
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Base class of the tests that run a job of the SDK end to end, the way a game runs it, against the
 * stand-in of the publisher's server ([StandInServer]). Subclass it and write `@Test` methods; the
 * class already runs under Robolectric on the manifest's SplayApplication.
 *
 * Before each test it resets the SDK's statics that survive from test to test (stored preferences and
 * their key, the shared PreferenceHelper, SplayApi and its Volley queue, SplayGameSDK's instance and
 * activity, the SdkConfig state, the analytics and ThinkingData state, the bad-word list, the local
 * broadcast manager), sets Settings.Secure.ANDROID_ID to [ANDROID_ID], starts a stand-in on a free
 * port and points the manifest meta-data `server_base_url` at it, starts collecting the SDK's local
 * broadcasts, and moves the clock past the screens' double-tap guards. After each test it lets the SDK's
 * AsyncTasks, ThinkingData events and Volley requests finish and their results run, then stops the
 * stand-in and the queue, so that no answer lands in the next test.
 *
 * - [server]: this test's stand-in (seed accounts player1, mailonly1, nolink1, locked1; password
 *   secret123); its `requests` list what it answered, `lastOtp(kind, who)` the OTPs it made.
 * - [startGame]: builds the example game ([ExampleGameActivity]), whose onCreate calls
 *   SplayGameSDK.init and (unless `showLogin` is false) showLoginForm, and waits until the SDK's
 *   configuration request has been answered. [game] is that activity; a second call restarts it.
 * - [submitLogin]: fills the login screen's user name and password and taps login; [playerLoggedIn]
 *   starts the game, logs a seed account in that way and goes back to the game.
 * - [waitUntil]: runs the main looper (Volley and AsyncTask answer on real threads and deliver there),
 *   moving the clock with real time, until a condition holds; fails with the stand-in's requests.
 *   [awaitBroadcast], [awaitRequest] and [awaitDialog] are waits built on it; [idle] runs what is due.
 * - [openScreen]: waits until the SDK has started an activity (from [game] unless told), then builds
 *   that activity with its intent and resumes it; it becomes [screen]. [returnToGame] hands the screen's result back to the game, as
 *   Android would (onActivityResult, where the game calls SplayGameSDK.handleActivityResult).
 * - [topFragment] / [screenTexts]: the innermost visible fragment of [screen] and the visible texts of
 *   its views (a field's hint when it is empty); [awaitTop] waits until that fragment is of a class.
 * - [type] / [click]: by view id, searched in the dialog on top first, then in [screen]; click first
 *   moves the clock past the 1-second double-tap guards.
 * - [dialog] / [dialogTexts] / [clickDialogButton]: the last dialog still showing (AlertDialog,
 *   ProgressDialog or any Dialog) and its visible texts. [toast]: the text of the last toast.
 * - [actions]: the actions of every SDK broadcast received (login success/cancel, logout success/error,
 *   purchase finished), in order; [awaitLoginSession]: the session a login-success broadcast carries.
 * - [submitRegistration]: fills a register or bind form (name, password twice, terms ticked) and taps register.
 * - [prefs]: the SDK's shared PreferenceHelper (the stored session and settings).
 *
 * Example:
 * ```
 * class LoginTest : StandInTest() {
 *     @Test
 *     fun loginWithPasswordBroadcastsTheSession() {
 *         startGame()
 *         val screen = openScreen()
 *         assertEquals("LoginFragment", topFragment()!!.javaClass.simpleName)
 *         submitLogin("player1")
 *         val success = awaitBroadcast("com.brileren.login.success")
 *         assertTrue(screen.isFinishing)
 *         assertTrue(server.requests.contains("POST /accountapiv4/server/login"))
 *     }
 * }
 * ```
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {

    lateinit var app: SplayApplication
    lateinit var server: StandInServer

    /** The example game started by [startGame]. */
    lateinit var game: ExampleGameActivity
    lateinit var gameController: ActivityController<ExampleGameActivity>

    /** The SDK screen opened by [openScreen]. */
    lateinit var screen: AuthenActivity
    lateinit var screenController: ActivityController<AuthenActivity>
    private var screenRequestCode = -1
    private var screenIntent: Intent? = null
    private var screenOpener: Activity? = null

    private val received = ArrayList<Intent>()
    val actions: List<String?> get() = received.map { it.action }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received.add(intent)
        }
    }

    @Before
    fun startStandIn() {
        resetSdkStatics()
        app = ApplicationProvider.getApplicationContext()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        // No Play services here: their advertising-id service can't be bound, as on a device without
        // them (else the Facebook SDK waits for it forever on a shared AsyncTask thread, one per test).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        server = StandInServer.start(0)
        setMetaData("server_base_url", server.baseUrl)
        val filter = IntentFilter()
        ExampleGameActivity.BROADCASTS.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
        // The clock starts near 0: the double-tap guards (1 s on the screens, 3 s in the SDK) would refuse a first tap.
        idleFor(5000)
    }

    @After
    fun stopStandIn() {
        awaitSdkWorkDone()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        ConfigLoader.requestQueue?.stop()
        server.stop()
        resetSdkStatics()
    }

    /**
     * Waits until the SDK's AsyncTasks (all on AsyncTask's serial executor), ThinkingData events (on
     * TDAnalytics' sender) and Volley requests have finished and the results they posted have run on the
     * main looper. An event still posting when the stand-in stops could wait for its answer forever and
     * hold up the sender, and with it the next tests' events.
     */
    private fun awaitSdkWorkDone() {
        val inFlight = RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }
        val thinkingDataSender = TDAnalytics::class.java.getDeclaredField("sender").apply { isAccessible = true }.get(null) as Executor
        waitUntil("the SDK's background work") {
            val queued = CountDownLatch(2)
            AsyncTask.SERIAL_EXECUTOR.execute { queued.countDown() }
            thinkingDataSender.execute { queued.countDown() }
            queued.await(STEP_MS, TimeUnit.MILLISECONDS) && shadowOf(Looper.getMainLooper()).isIdle &&
                ConfigLoader.requestQueue?.let { (inFlight.get(it) as Set<*>).isEmpty() } != false
        }
    }

    /**
     * Starts the example game: its onCreate calls SplayGameSDK.init (and showLoginForm unless [showLogin]
     * is false). Returns once the configuration request has been answered. A game started before is
     * destroyed first, as when a game restarts; the SDK's state in memory and in storage stays.
     */
    fun startGame(showLogin: Boolean = true): ExampleGameActivity {
        if (::game.isInitialized && !game.isDestroyed) gameController.pause().stop().destroy()
        val intent = Intent(app, ExampleGameActivity::class.java).putExtra(ExampleGameActivity.EXTRA_SHOW_LOGIN, showLogin)
        gameController = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup()
        game = gameController.get()
        awaitConfiguration()
        return game
    }

    /** Starts the game, logs [user] in from the login screen with the seed password and goes back to the game. */
    fun playerLoggedIn(user: String = "player1") {
        startGame()
        openScreen()
        submitLogin(user)
        awaitBroadcast("com.brileren.login.success")
        returnToGame()
    }

    /** Types [user] and [password] into the login screen's fields and taps its login button. */
    fun submitLogin(user: String, password: String = "secret123") {
        type(R.id.edt_username, user)
        type(R.id.edt_password, password)
        click(R.id.btn_login)
    }

    /** Fills a register or bind form with [name] and [password] (twice), ticks the terms and taps register. */
    fun submitRegistration(name: String, password: String = "abc12345") {
        type(R.id.edt_username, name)
        type(R.id.edt_password, password)
        type(R.id.edt_password_confirm, password)
        (find(R.id.chbox_tos) as CheckBox).isChecked = true
        click(R.id.btn_register)
    }

    /** The SDK's shared PreferenceHelper. */
    val prefs: PreferenceHelper get() = PreferenceHelper.getInstance(app)!!

    /** Waits until the SDK has its configuration from the server (or, failing that, the stored one). */
    fun awaitConfiguration() = waitUntil("the SDK configuration") { SplayGameSDK.instance?.configuration != null }

    /** Runs the main looper, moving the clock with real time, until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        // Counted in steps, not read from a clock: Robolectric answers System's clocks from its own.
        var left = timeoutMs / STEP_MS
        while (true) {
            idle()
            if (condition()) return
            if (left-- <= 0) fail("Timed out waiting for $what; the stand-in answered ${server.requests}")
            Thread.sleep(STEP_MS)
            idleFor(STEP_MS)
        }
    }

    /** Runs every main-looper task that is due now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the clock by [millis], running the main-looper tasks that fall due. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for the first broadcast with [action] after the [after] broadcasts already received. */
    fun awaitBroadcast(action: String, after: Int = 0): Intent {
        waitUntil("broadcast $action") { received.drop(after).any { it.action == action } }
        return received.drop(after).first { it.action == action }
    }

    /** The session carried by the first login-success broadcast after the [after] broadcasts already received. */
    fun awaitLoginSession(after: Int = 0): SplaySession =
        awaitBroadcast("com.brileren.login.success", after).getParcelableExtra("com.valraren.gamesdk.user")!!

    /** Waits until the stand-in has answered a request to [path] (e.g. "/accountapiv4/server/login"), [count] times. */
    fun awaitRequest(path: String, count: Int = 1) =
        waitUntil("$count request(s) to $path") { server.requests.count { it.substringAfter(' ') == path } >= count }

    /**
     * Waits until [from] has started an activity (the SDK starts its screens from the game's activity),
     * then builds and resumes the last one started with the intent it was started with; it becomes [screen].
     */
    fun openScreen(from: Activity = game): AuthenActivity {
        waitUntil("an activity started from ${from.javaClass.simpleName}") { shadowOf(from).peekNextStartedActivityForResult() != null }
        val started = shadowOf(from).nextStartedActivityForResult
        screenRequestCode = started.requestCode
        screenIntent = started.intent
        screenOpener = from
        screenController = Robolectric.buildActivity(AuthenActivity::class.java, started.intent).setup()
        screen = screenController.get()
        idle()
        return screen
    }

    /**
     * Hands [screen]'s result (setResult, then finish) back to the activity that opened it, as
     * Android does, and destroys the screen.
     */
    fun returnToGame() {
        val shadow = shadowOf(screen)
        if (screenRequestCode >= 0) shadowOf(screenOpener!!).receiveResult(screenIntent, shadow.resultCode, shadow.resultIntent)
        screenController.pause().stop().destroy()
        idle()
    }

    /** The innermost visible fragment of [activity] (the screen by default), e.g. LoginFragment inside AuthenFragment. */
    fun topFragment(activity: AppCompatActivity = screen): Fragment? {
        idle()
        var fm: FragmentManager = activity.supportFragmentManager
        var top: Fragment? = null
        while (true) {
            val next = fm.fragments.lastOrNull { it.isVisible } ?: return top
            top = next
            fm = next.childFragmentManager
        }
    }

    /** Waits until the top fragment of [screen] is a [what]. */
    fun awaitTop(what: Class<*>) = waitUntil(what.simpleName) { what.isInstance(topFragment()) }

    /** Visible texts of the top fragment's views (or of [view]), in layout order. */
    fun screenTexts(view: View? = topFragment()?.view): List<String> = view?.let { visibleTexts(it) } ?: emptyList()

    /** Visible texts under [root]: each shown TextView's text, or its hint when empty. */
    fun visibleTexts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val text = v.text?.toString().orEmpty().ifEmpty { if (v is EditText) v.hint?.toString().orEmpty() else "" }
                if (text.isNotBlank()) out.add(text.trim())
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The shown view with [id]: in the dialog on top first, then in [screen] (or [activity]). */
    fun find(id: Int, activity: Activity? = if (::screen.isInitialized) screen else game): View {
        idle()
        val inDialog = dialog()?.window?.decorView?.findViewById<View>(id)
        return inDialog ?: activity?.findViewById(id) ?: throw AssertionError("No view ${app.resources.getResourceEntryName(id)} shown")
    }

    /** Puts [text] into the field with [id]. */
    fun type(id: Int, text: String) {
        (find(id) as EditText).setText(text)
        idle()
    }

    /** Clicks [view] a little over a second after the last click, so the double-tap guards let it through. */
    fun click(view: View) {
        idleFor(1100)
        view.performClick()
        idle()
    }

    fun click(id: Int) = click(find(id))

    /** The last dialog that is still showing, or null. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Waits until a dialog other than a loading (progress) dialog is showing and returns it. */
    @Suppress("DEPRECATION")
    fun awaitDialog(): Dialog {
        waitUntil("a dialog") { dialog().let { it != null && it !is android.app.ProgressDialog } }
        return dialog()!!
    }

    /** Visible texts of the dialog on top: title, message and buttons. */
    fun dialogTexts(dialog: Dialog? = dialog()): List<String> = dialog?.window?.decorView?.let { visibleTexts(it) } ?: emptyList()

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the alert dialog on top. */
    fun clickDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val d = dialog()
        val button = when (d) {
            is android.app.AlertDialog -> d.getButton(which)
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            else -> null
        } ?: throw AssertionError("No alert dialog with button $which is showing")
        click(button)
    }

    /** The text of the last toast, or null. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    companion object {
        const val ANDROID_ID = "standin-device-0001"
        private const val STEP_MS = 20L

        /** Puts [value] (a Boolean, else its text) under [key] in the manifest meta-data that the SDK reads. */
        fun setMetaData(key: String, value: Any) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
            if (info.metaData == null) info.metaData = Bundle()
            if (value is Boolean) info.metaData.putBoolean(key, value) else info.metaData.putString(key, value.toString())
        }

        /** Clears the SDK's statics that outlive a test, so each test starts like a fresh process. */
        fun resetSdkStatics() {
            EncryptedSharedPreferences::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
                .forEach { it.isAccessible = true; it.set(null, null) }
            PreferenceHelper.instance = null
            SplayApi.sharedInstance = null
            SplayApi.requestQueue = null
            ConfigLoader.requestQueue = null
            SplayGameSDK.instance = null
            SplayGameSDK.currentActivity = null
            SplayGameSDK.facebookCallbackManager = null
            SplayGameSDK.checkTinTuc = false
            SplayGameSDK.typeBanner = "popup"
            val blank = SdkConfig()
            SdkConfig::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
                .forEach { it.isAccessible = true; it.set(SdkConfig.instance, it.get(blank)) }
            AnalyticsLogger.appContext = null
            AnalyticsLogger.firebaseAnalytics = null
            AnalyticsLogger.facebookLogger = null
            AnalyticsLogger.appsFlyer = null
            for (name in listOf("appId", "serverUrl")) {
                TDAnalytics::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
            BadWordFilter.setWords(JSONArray())
            LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
    }
}

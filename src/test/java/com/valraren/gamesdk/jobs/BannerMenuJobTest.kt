/*
 * Runs the login banner popup, the in-game menu and the web dialog end to end against the test
 * server, through Robolectric. Banner tests go through openLoginBanners, which calls
 * showImageActivityWhenLogin and waits until the popup's pager has an adapter. A banner hidden for
 * today is stored in preferences under the user id and banner id, together with a "_KEY_TIMER"
 * date stamp. The stored flag counts only while that stamp holds today's date. callOnceAllowed
 * walks the CALL_PHONE permission request through to the dial intent, and sentNames asks the
 * server again to get the expected ranking rows. waitForFragment searches the whole fragment tree,
 * children included, for a resumed fragment.
 */
package com.valraren.gamesdk.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.brileren.internal.BannerFragment
import com.brileren.internal.ConfigLoader
import com.brileren.internal.DetailFragment
import com.brileren.internal.ImagePopupFragment
import com.brileren.internal.LeaderboardAdapter
import com.brileren.internal.MenuFragment
import com.brileren.internal.PreferencesHelper
import com.brileren.internal.RankingFragment
import com.brileren.internal.SdkUtils
import com.brileren.internal.TaiKhoanFragment
import com.brileren.internal.WebFragment
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Issue 16: banners at login, the in-game menu and the web dialog, against the stand-in. */
class BannerMenuJobTest : StandInTest() {

    @Test
    fun loginBannersSlideOpenTheirLinksAndOneHiddenTodayStaysOut() {
        // Logs in first so that prefs.userId exists, since the hide-today keys are built from it.
        playerLoggedIn()
        val popup = openLoginBanners()
        // The banners arrive in the server's order.
        assertEquals(listOf(11, 12, 13), popup.listItem.map { it.id })
        // Ten idle seconds let the pager auto-advance, and it is expected to sit on page 1.
        // btn_back then steps back to page 0.
        idleFor(10_000)
        assertEquals(1, popup.viewPager.currentItem)
        click(R.id.btn_back)
        assertEquals(0, popup.viewPager.currentItem)

        // Banner 11 links news 101: its detail, from the stand-in.
        click(page(popup, 0))
        // Tapping the banner sends a news-detail request, and the DetailFragment shows its answer.
        awaitRequest("/spa/content/newsdetail")
        val detail = waitForFragment<DetailFragment>()
        waitUntil("the news title") { detail.txtTitle.text == "Welcome event" }
        // The detail screen's hotline button goes through the same CALL_PHONE flow as the menu's.
        callOnceAllowed(detail.requireView().findViewById(R.id.btn_cskh))
        (detail.parentFragment as DialogFragment).dismiss()

        // Banner 12 is a web-view link: the page in the app. It is hidden for today.
        click(R.id.btn_next)
        // btn_next moves the pager to page 1 first, so the child found by page is on screen when
        // tapped.
        click(page(popup, 1))
        val web = waitForFragment<WebFragment>()
        // The shadow records the last URL the WebView was asked to load.
        assertEquals("${server.baseUrl}/terms/topup.html", shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        click(web.requireView().findViewById<View>(R.id.btn_close))
        // Closing the web view removes only its fragment; the popup's activity stays open.
        assertTrue(!web.isAdded && !screen.isFinishing)
        (find(R.id.cb_check_show_image) as CheckBox).isChecked = true
        // Checking the box stores 1 under the user id plus "_12", the key for banner 12.
        assertEquals(1, PreferencesHelper.getInt(app, prefs.userId + "_12"))

        // Banner 13 opens in the browser.
        click(R.id.btn_next)
        click(page(popup, 2))
        // Banner 13 starts an activity whose data is the link rather than showing it in the app.
        assertEquals("${server.baseUrl}/terms/fanpage.html", shadowOf(screen).nextStartedActivityForResult.intent.dataString)
        click(R.id.btn_close)
        // The popup's own close button finishes the whole activity.
        assertTrue(screen.isFinishing)
        returnToGame()

        // Reopened on the same day, banner 12 is filtered out and the other two keep their order.
        assertEquals(listOf(11, 13), openLoginBanners().listItem.map { it.id })

        // Another day's stamp: every banner is shown again.
        click(R.id.btn_close)
        returnToGame()
        // A stamp from a past day makes the stored hide flag count for nothing.
        PreferencesHelper.putString(app, prefs.userId + "_KEY_TIMER", "01/01/2000")
        assertEquals(listOf(11, 12, 13), openLoginBanners().listItem.map { it.id })
    }

    @Test
    fun whenNoBannerIsLeftNoneIsShownAndTheKolCheckComesNext() {
        playerLoggedIn()
        // Every login banner hidden today: the SDK opens nothing.
        val user = prefs.userId
        // putInt takes the value first, then the context and key, the reverse of getInt's order.
        for (id in listOf(11, 12, 13)) PreferencesHelper.putInt(1, app, "${user}_$id")
        // Today's stamp, written with the same date helpers, so all three flags apply and every
        // banner is hidden.
        PreferencesHelper.putString(app, "${user}_KEY_TIMER", SdkUtils.formatDate(SdkUtils.currentTimeMillisWithOffset()))
        SplayGameSDK.instance!!.showImageActivityWhenLogin()
        // The SDK clears checkTinTuc once it has handled the banner answer.
        waitUntil("the banners' answer") { !SplayGameSDK.checkTinTuc }
        // With nothing left to show, no activity was started from the game.
        assertNull(shadowOf(game).peekNextStartedActivityForResult())

        // The banners on call are there, but the popup's own request fails: it closes and the
        // daily KOL check comes next.
        ConfigLoader.requestQueue!!.cache.clear()
        SplayGameSDK.instance!!.showImageActivityWhenCall()
        waitUntil("the popup to be started") { shadowOf(game).peekNextStartedActivityForResult() != null }
        // Cleared again so that the popup's own request reaches the server, where failNext makes
        // it fail.
        ConfigLoader.requestQueue!!.cache.clear()
        // Only the next request to this path gets the 500; later ones are answered normally.
        server.failNext("/api/dynamic-advertising/contents", 500, "{}")
        openScreen()
        waitUntil("the popup to close") { screen.isFinishing }
        // The KOL check's request shows the flow went on after the popup closed.
        awaitRequest("/accountapiv4/server/sponsor_newinfo.aspx")
    }

    @Test
    fun theInGameMenuListsTheStandInsNoticesNewsAndRankings() {
        // Starts without the login form, so the menu is tested on its own.
        startGame(showLogin = false)
        awaitRequest("/spa/button/appinfo")
        waitUntil("the in-game button settings") { prefs.isIngameButtonEnabled }
        // This is the number the hotline button later dials through callOnceAllowed.
        assertEquals("19001234", PreferencesHelper.getString(app, "mobile", ""))

        SplayGameSDK.instance!!.showIngameButtonActivity()
        openScreen()
        val menu = waitForFragment<MenuFragment>()
        val notices = waitForFragment<BannerFragment>()
        waitUntil("the notices") { notices.pagerAdapter != null }
        // The server answers with one notice, so the pager holds a single page.
        assertEquals(1, notices.pagerAdapter!!.count)
        // Each menu button is expected to be visible.
        for (id in listOf(R.id.btn_trangchu, R.id.btn_ib_fb, R.id.btn_group, R.id.btn_chat, R.id.btn_cskh)) {
            assertEquals(View.VISIBLE, menu.rootView.findViewById<View>(id).visibility)
        }
        click(menu.btn(R.id.btn_trangchu))
        // The home button opens its link in another activity, read from the shadow's started list.
        assertEquals("${server.baseUrl}/terms/website.html", shadowOf(screen).nextStartedActivityForResult.intent.dataString)
        callOnceAllowed(menu.btn(R.id.btn_cskh))

        // News and events: the counts the badges show.
        click(menu.tinTucText)
        // The news tab stores its event and news counts in preferences, and both must reach 2.
        waitUntil("the news counts") { PreferencesHelper.getInt(app, "count_sukien") == 2 && PreferencesHelper.getInt(app, "count_tintuc") == 2 }

        click(menu.taiKhoanText)
        waitForFragment<TaiKhoanFragment>()

        // Ranking: power over every server, then guilds.
        click(menu.bxhText)
        val ranking = waitForFragment<RankingFragment>()
        val list = ranking.requireView().findViewById<ListView>(R.id.lvBXH)
        waitUntil("the power ranking") { list.adapter != null }
        // The expected names come from the server's answer to the same parameters, so order and
        // content must match row for row.
        assertEquals(sentNames("/spa/ranking/role", "roleName"), names(list))
        click(ranking.guildButton)
        // The guild list is known to be ready once the adapter holds its three rows.
        waitUntil("the guild ranking") { list.adapter?.count == 3 }
        assertEquals(sentNames("/spa/ranking/group", "name"), names(list))

        // The guild answer comes after the ranking was left: it fills the left list, and nothing fails.
        click(ranking.powerButton)
        // Waits for the power list to be back, i.e. the adapter is no longer the guild
        // LeaderboardAdapter.
        waitUntil("the power ranking again") { list.adapter !is LeaderboardAdapter }
        // performClick starts the guild request without the helper's idling, so the answer is
        // still pending.
        ranking.guildButton.performClick()
        menu.thongBaoText.performClick()
        // Runs the tab switch at once, so the ranking fragment is detached before the guild answer
        // arrives.
        menu.childFragmentManager.executePendingTransactions()
        assertFalse(ranking.isAdded)
        // The late answer still sets the detached list's adapter, and the test passes only if that
        // does not throw.
        waitUntil("the late guild answer") { list.adapter is LeaderboardAdapter }
    }

    @Test
    fun theMenusNoticesShowOnePlaceholderWhenTheirRequestFails() {
        startGame(showLogin = false)
        waitUntil("the in-game button settings") { prefs.isIngameButtonEnabled }
        // The notices request fails, and the menu is expected to show exactly one placeholder page
        // instead.
        server.failNext("/api/dynamic-advertising/contents", 500, "{}")
        SplayGameSDK.instance!!.showIngameButtonActivity()
        openScreen()
        val notices = waitForFragment<BannerFragment>()
        waitUntil("the placeholder notice") { notices.pagerAdapter?.count == 1 }
    }

    @Test
    fun theWebDialogLoadsItsLink() {
        startGame(showLogin = false)
        // The link is passed straight to showDialogWebviewFragment, and the WebView must load
        // exactly that URL.
        SplayGameSDK.instance!!.showDialogWebviewFragment("${server.baseUrl}/terms/tos_en.html")
        openScreen()
        val web = waitForFragment<WebFragment>()
        assertEquals("${server.baseUrl}/terms/tos_en.html", shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        click(R.id.btn_close)
        // Closing the dialog finishes the activity that hosts it.
        assertTrue(screen.isFinishing)
    }

    private fun openLoginBanners(): ImagePopupFragment {
        SplayGameSDK.instance!!.showImageActivityWhenLogin()
        openScreen()
        // Waiting for the adapter as well as the fragment ensures listItem and the pages are
        // filled before callers read them.
        val popup = waitForFragment<ImagePopupFragment>()
        waitUntil("the banners") { popup.viewPager.adapter != null }
        return popup
    }

    /** Taps the hotline [button] without CALL_PHONE and grants it when asked: the call follows. */
    private fun callOnceAllowed(button: View) {
        click(button)
        // The shadow records the permission request the button made, with its request code.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // The system's permission screen and then the call are read from the list that openScreen
        // reads, so the next screen opened is neither.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).nextStartedActivityForResult.intent.action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The result is delivered by hand with the recorded request code, as if the user had
        // granted it.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Runs the work that the permission result posted, which starts the call.
        idle()
        // The dial intent's number matches the value stored under "mobile".
        assertEquals("tel:19001234", shadowOf(screen).nextStartedActivityForResult.intent.dataString)
    }

    /** The pager's view of banner [position]. */
    private fun page(popup: ImagePopupFragment, position: Int): View {
        // ViewPager.LayoutParams.position is not public, so it is read by reflection. Pager
        // children are not kept in page order, so they are matched by this field.
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        val pager = popup.viewPager
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { field.getInt(it.layoutParams) == position }
            .findViewById(R.id.ivBanner)
    }

    /**
     * Builds each row with the adapter's getView and reads txtName, so it checks the text the user
     * would see.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.txtName).text.toString()
    }

    /** The [key] of each row in the stand-in's answer to the SDK's last request to [path], in the order sent. */
    private fun sentNames(path: String, key: String): List<String> {
        // Rebuilds the query from the parameters the server last recorded for this path. The same
        // request made again yields the rows the list was filled from.
        val query = server.lastParams(path)!!.entries.joinToString("&") { "${it.key}=${it.value}" }
        val rows = JSONObject(URL("${server.baseUrl}$path?$query").readText()).getJSONArray("data")
        return (0 until rows.length()).map { rows.getJSONObject(it).getString(key) }
    }

    private fun MenuFragment.btn(id: Int): View = rootView.findViewById(id)

    /**
     * Recursive: each fragment is followed by all of its child fragments, so nested menus and
     * dialogs are searched too.
     */
    private fun all(fm: FragmentManager = screen.supportFragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** The first resumed fragment of type [T] (that [match]es) anywhere in the screen, once there is one. */
    private inline fun <reified T : Fragment> waitForFragment(crossinline match: (T) -> Boolean = { true }): T {
        // Only a resumed fragment counts, so a fragment that is added but not yet shown is not
        // returned.
        waitUntil("a ${T::class.java.simpleName}") { all().any { it is T && it.isResumed && match(it) } }
        return all().first { it is T && it.isResumed && match(it) } as T
    }
}

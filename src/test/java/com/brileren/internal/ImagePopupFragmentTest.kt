package com.brileren.internal

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.valraren.splay.R
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Don't show again today" in the login popup: the flag it writes is the one the popup (and the SDK) filter on. */
@RunWith(RobolectricTestRunner::class)
class ImagePopupFragmentTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: HttpServer

    private val banners = """{"data":[
        {"type":"popup","id":7,"title":"A","image_url":"","destination_url":"","sort":1,"url_open_type":"browser"},
        {"type":"popup","id":8,"title":"B","image_url":"","destination_url":"","sort":2,"url_open_type":"browser"}]}"""

    @Before
    fun setUp() {
        EncryptedSharedPreferences::class.java.getDeclaredField("sPrefs").apply { isAccessible = true }.set(null, null)
        PreferenceHelper.instance = null
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = banners.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        if (info.metaData == null) info.metaData = Bundle()
        info.metaData.putString("server_base_url", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun tearDown() = server.stop(0)

    private fun openPopup(): ImagePopupFragment {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.SdkWidgetTheme)
        val activity = controller.setup().get()
        val helper = PreferenceHelper.getInstance(activity)!!
        synchronized(helper) {
            helper.editor!!.putString("com.valraren.gamesdk.pref.userId", "42")
            helper.editor!!.putLong("com.valraren.gamesdk.pref.serviceId", 330001L)
            helper.editor!!.commit()
        }
        NetworkHelperProvider.get().initialize(activity, "k", "k")
        val fragment = ImagePopupFragment()
        fragment.arguments = Bundle().apply { putString("type", "popup") }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        for (i in 0 until 200) {
            if (fragment.viewPager.adapter != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return fragment
    }

    @Test
    fun aBannerHiddenTodayStaysOutUntilTheDayChanges() {
        val first = openPopup()
        assertEquals(2, first.viewPager.adapter!!.count)
        first.requireView().findViewById<CheckBox>(R.id.cb_check_show_image).isChecked = true
        // "<userId>_<bannerId>", the key SplayGameSDK also filters on before it opens the popup
        assertEquals(1, PreferencesHelper.getInt(context, "42_7"))

        val second = openPopup()
        assertEquals(1, second.viewPager.adapter!!.count)
        assertEquals(8, second.listItem[0].id)

        // Another day's stamp: every banner is shown again.
        PreferencesHelper.putString(context, "42_KEY_TIMER", "01/01/2000")
        assertEquals(2, openPopup().viewPager.adapter!!.count)
    }
}

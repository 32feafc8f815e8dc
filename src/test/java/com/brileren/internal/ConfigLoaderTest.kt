package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.android.volley.Request
import com.android.volley.Response
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun rewriteReplacesSchemeHostAndPortAndKeepsPathAndQuery() {
        assertEquals("http://127.0.0.1:8123/accountapiv4/server/login?api_key=k",
            ConfigLoader.rewriteUrl("https://graph.accounts.example/accountapiv4/server/login?api_key=k", "http://127.0.0.1:8123"))
        assertEquals("http://10.0.2.2/spa/ranking/servers?serviceId=7",
            ConfigLoader.rewriteUrl("https://s.services.example:8443/spa/ranking/servers?serviceId=7", "http://10.0.2.2/"))
    }

    @Test
    fun withoutTheSettingEveryUrlStaysAsWritten() {
        val url = "https://graph.accounts.example/accountapiv4/server/login?api_key=k"
        assertNull(ConfigLoader.readServerBaseUrl(context))
        assertEquals(url, ConfigLoader.rewriteUrl(url, ConfigLoader.readServerBaseUrl(context)))
    }

    @Test
    fun theProbeAndTheQueueGoToTheSettingsServer() {
        val seen = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen.add(exchange.requestMethod + " " + exchange.requestURI)
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
            if (info.metaData == null) info.metaData = Bundle()
            info.metaData.putString("server_base_url", "http://127.0.0.1:${server.address.port}")

            assertTrue(SplayApi.isUrlReachable(context, "https://graph.accounts.example"))
            assertEquals("GET /", seen.poll(5, TimeUnit.SECONDS))

            ConfigLoader.init(Robolectric.buildActivity(Activity::class.java).setup().get())
            ConfigLoader.requestQueue!!.add(SplayJsonRequest(Request.Method.POST,
                "https://graph.accounts.example/accountapiv4/server/get_config.aspx?api_key=k",
                hashMapOf<String, Any?>("device_os" to "android"), Response.Listener<JSONObject> { }, null))
            assertEquals("POST /accountapiv4/server/get_config.aspx?api_key=k", seen.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }
}

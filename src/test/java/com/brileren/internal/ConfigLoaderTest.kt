package com.brileren.internal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}

/*
 * Checks ConfigParser.parseConfiguration through the shared SdkConfig.instance. It covers how
 * language codes and payment amounts are read, and that values set by earlier calls stay when a
 * later call stops part way.
 */
package com.brileren.internal

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private val config = JSONObject(
        """{"status":true,"error_code":0,"data":{"lang":"vi|en|cn",
        "paymentMethods":[{"method":"CARD","notice":"Cards",
          "options":[{"currency":"VND","amounts":[{"amount":10000,"gameCurrency":100,"promotion":5},
                                                 {"amount":20000,"gameCurrency":200}]}]}]}}"""
    )

    @Test
    fun chineseIsListedAsZhAndAMissingPromotionReadsZero() {
        // Results are read from SdkConfig.instance, not from a return value.
        ConfigParser.parseConfiguration(context, config)
        val sdkConfig = SdkConfig.instance
        assertEquals("vi|en|zh", sdkConfig.getLanguages())
        val option = sdkConfig.getPaymentMethods()!![0].options!![0]
        // The first amount carries promotion 5. The second has no promotion key and must read 0.0.
        assertEquals(5.0, option.entries!![0].promotion, 0.0)
        assertEquals(0.0, option.entries!![1].promotion, 0.0)
    }

    @Test
    fun registerMethodsDefaultWhenAbsentAndABadKeyStopsTheRest() {
        // Sets itoxiMode to 1, so the next call can show that the value is kept.
        ConfigParser.parseConfiguration(context, JSONObject("""{"enableITOXI":1}"""))
        ConfigParser.parseConfiguration(context, JSONObject("""{"serviceId":7,"minVersionAndroid":"x","enableITOXI":0}"""))
        val sdkConfig = SdkConfig.instance
        // serviceId is applied even though the same call then fails on minVersionAndroid.
        assertEquals(7L, sdkConfig.getServiceId())
        // "x" is no number: parsing stops there, so the later key keeps its earlier value
        assertEquals(1, sdkConfig.itoxiMode)

        // A data object without registerMethods gives the default, USERNAME then MOBILE.
        ConfigParser.parseConfiguration(context, JSONObject("""{"data":{}}"""))
        assertEquals(listOf("USERNAME", "MOBILE"), sdkConfig.registerMethods)
    }
}

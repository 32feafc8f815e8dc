package com.brileren.internal

import android.os.Bundle
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private val config = JSONObject(
        """{"status":true,"error_code":0,"data":{"showLog":true,"serviceId":330001,"lang":"vi|en|cn",
        "ip_client":"10.0.0.9","minVersionAndroid":3,"enableITOXI":1,"enable_play_time":0,
        "loginMethods":["LOGIN_SCOIN","GOOGLE"],"registerMethods":["USERNAME"],
        "gameCurrency":{"data":"Gem","type":"gem"},
        "paymentMethods":[{"method":"CARD","notice":"Cards",
          "options":[{"currency":"VND","amounts":[{"amount":10000,"gameCurrency":100,"promotion":5},
                                                 {"amount":20000,"gameCurrency":200}]}]}]}}"""
    )

    @Test
    fun configReachesTheReadersUnderTheirNames() {
        ConfigParser.parseConfiguration(context, config)
        val sdkConfig = SdkConfig.instance
        assertTrue(sdkConfig.getEnableLog())
        assertEquals(330001L, sdkConfig.getServiceId())
        assertEquals("vi|en|zh", sdkConfig.getLanguages())
        assertEquals("10.0.0.9", sdkConfig.getClientIp())
        assertEquals(3, sdkConfig.minVersionAndroid)
        assertEquals(1, sdkConfig.itoxiMode)
        assertEquals(listOf("LOGIN_SCOIN", "GOOGLE"), sdkConfig.loginMethods)
        assertEquals(listOf("USERNAME"), sdkConfig.getFeatures())
        assertEquals("Gem", sdkConfig.currencyInfo!!.value)

        val method = sdkConfig.productGroups!![0]
        assertEquals("CARD", method.accountId)
        assertEquals("Cards", method.accountName)
        val option = method.firstItems!![0]
        assertEquals("VND", option.label)
        assertEquals(5.0, option.entries!![0].promotion, 0.0)
        assertEquals(0.0, option.entries!![1].promotion, 0.0)
        assertEquals(200.0, option.entries!![1].gameCurrency, 0.0)
    }

    @Test
    fun registerMethodsDefaultWhenAbsentAndABadKeyStopsTheRest() {
        ConfigParser.parseConfiguration(context, JSONObject("""{"enableITOXI":1}"""))
        ConfigParser.parseConfiguration(context, JSONObject("""{"serviceId":7,"minVersionAndroid":"x","enableITOXI":0}"""))
        val sdkConfig = SdkConfig.instance
        assertEquals(7L, sdkConfig.getServiceId())
        // "x" is no number: parsing stops there, so the later key keeps its earlier value
        assertEquals(1, sdkConfig.itoxiMode)

        ConfigParser.parseConfiguration(context, JSONObject("""{"data":{}}"""))
        assertEquals(listOf("USERNAME", "MOBILE"), sdkConfig.getFeatures())
    }

    @Test
    fun inAppProductsJoinThePaymentMethods() {
        ConfigParser.parseConfiguration(context, config)
        val result = ConfigParser.parseInAppProducts(JSONObject(
            """{"status":true,"error_code":0,"data":[{"productid":"gem_100","price":"0.99","gameCurrency":100},
            {"productid":"gem_500","price":"4.99","gameCurrency":500,"promotion":50}]}"""
        ))
        val products = result.productGroups!![0].secondItems!!
        assertEquals(listOf("gem_100", "gem_500"), products.map { it.productId })
        assertEquals(50.0, products[1].promotion, 0.0)

        // A payment method with its options and products goes through a Parcel whole
        val bundle = Bundle()
        bundle.putParcelable("method", result.productGroups!![0])
        val parcel = Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = parcel.readBundle(ParcelableUserData::class.java.classLoader)!!
            .getParcelable<ParcelableUserData>("method")!!
        parcel.recycle()
        assertEquals("CARD", copy.accountId)
        assertEquals(20000.0, copy.firstItems!![0].entries!![1].amount, 0.0)
        assertEquals("gem_500", copy.secondItems!![1].productId)
        assertNull(copy.firstItems!![0].purchaseToken)
    }
}

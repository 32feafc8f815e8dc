/*
 * Checks SdkUtils helpers. Request and OTP signs are MD5 hex of the joined fields followed by the
 * host's sdk_sign_secret meta-data. Config files are stored encrypted and read back, tracking data
 * is Base64 decoded, and JSON keys are sorted at every depth.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.valraren.gamesdk.testing.StandInTest.Companion.setMetaData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkUtilsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun requestSignHashesTheFieldsWithTheHostSecret() {
        // MD5("abc"): without a secret in the host's settings the fields alone are hashed.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SdkUtils.buildRequestSign(context, "a", "b", "c"))

        setMetaData("sdk_sign_secret", "s3cret")
        val signed = SdkUtils.buildRequestSign(context, "a", "b", "c")
        // With a secret, it is appended after the fields: a, b, c, then s3cret.
        assertEquals(SdkUtils.md5Hex("abcs3cret"), signed)
        // Changing any one field changes the sign.
        assertNotEquals(signed, SdkUtils.buildRequestSign(context, "a", "b", "d"))
        // The OTP sign joins key and code before the secret. The empty last argument adds nothing
        // to the hashed text.
        assertEquals(SdkUtils.md5Hex("key0123s3cret"), SdkUtils.buildOtpSign(context, "key", "0123", ""))
    }

    @Test
    fun storedConfigIsEncryptedAndReadBack() {
        // With no file yet, the read gives an empty string.
        assertEquals("", SdkUtils.decryptPbkdf2Text(context, "config.sdk"))

        val json = """{"status":true,"data":{"serviceId":330001}}"""
        SdkUtils.encryptAndSave(context, json, "config.sdk")
        // The saved file must not contain the plain text.
        assertFalse(File(context.filesDir, "config.sdk").readText().contains("serviceId"))
        assertEquals(json, SdkUtils.decryptPbkdf2Text(context, "config.sdk"))

        File(context.filesDir, "config.sdk").writeText("not encrypted")
        // A file that does not decrypt reads as empty rather than throwing.
        assertEquals("", SdkUtils.decryptPbkdf2Text(context, "config.sdk"))
    }

    @Test
    fun trackingDataAndSignedBodiesAreDecodedAndOrdered() {
        val json = """{"tracking_partners":[{"appId":"td","events":["ta_app_start"]}]}"""
        val encoded = Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        assertEquals(json, SdkUtils.decodeTrackingData(Robolectric.buildActivity(Activity::class.java).get(), encoded))

        // Keys are sorted inside nested objects and inside objects within arrays, while array
        // order stays as it was.
        assertEquals("""{"a":1,"b":{"c":[{"d":3,"e":2}],"x":true}}""",
            SdkUtils.sortJsonKeys("""{"b":{"x":true,"c":[{"e":2,"d":3}]},"a":1}"""))
    }
}

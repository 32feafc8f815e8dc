/*
 * Checks the body bytes and header map that each of the four SplayJsonRequest constructors
 * produces: form-encoded, JSON with an apiKey header, JSON with a Bearer token, and signed JSON.
 * Each request is built with a listener that ignores responses and a null error listener. It is
 * never sent, so body and headers are read straight from the object. For the signed variant, the
 * expected Signature is rebuilt with SdkUtils.signWithPrivateKey from the Timestamp the request
 * itself produced. Robolectric supplies the application Context that signing needs.
 */
package com.brileren.internal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.android.volley.Request
import com.android.volley.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplayJsonRequestTest {
    /**
     * Used only by the signed-request test, which both builds the request and recomputes its
     * signature with this same context.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The requests are never queued, so this listener never runs; it only fills the constructor's
     * required listener argument.
     */
    private val ignore = Response.Listener<JSONObject> { }

    @Test
    fun formBodySendsEveryValueAsTextAndLeavesNullsOut() {
        // Mixes a String, a Long and a null to show that non-null values are written as text and a
        // null-valued key is dropped.
        val params = hashMapOf<String, Any?>("username" to "player1", "serviceId" to 330001L, "tracking_id" to null)
        val request = SplayJsonRequest(Request.Method.POST, "https://graph.accounts.example/accountapiv4/server/login", params, ignore, null)

        // Splitting on "&" and comparing as a set keeps the check independent of HashMap iteration
        // order; dropping empty pieces tolerates a stray separator. For example,
        // "serviceId=330001&username=player1" yields the same set, and tracking_id must not appear
        // at all.
        assertEquals(setOf("username=player1", "serviceId=330001"), String(request.body!!).split("&").filter { it.isNotEmpty() }.toSet())
        // The whole map is compared, so the form variant must add exactly User-agent and no
        // Content-Type.
        assertEquals(mapOf("User-agent" to "SplaySDK"), request.headers)
    }

    @Test
    fun apiKeyRequestSendsJsonAndTheKeyHeader() {
        val params = hashMapOf<String, Any?>("eventName" to "vtc_role_login", "wifi" to true,
            "eventValue" to JSONObject().put("level", 3), "advertisingId" to null)
        val request = SplayJsonRequest("https://s.services.example/ads/v1/log", params, "key-1", ignore, null)

        val body = JSONObject(String(request.body!!))
        assertEquals("vtc_role_login", body.getString("eventName"))
        assertTrue(body.getBoolean("wifi"))
        assertEquals(3, body.getJSONObject("eventValue").getInt("level"))
        // A null value is left out of the JSON entirely rather than written as a JSON null.
        assertFalse(body.has("advertisingId"))
        // Compared as a whole map, so any extra or missing header fails the test.
        assertEquals(mapOf("User-agent" to "SplaySDK", "Content-Type" to "application/json", "apiKey" to "key-1"), request.headers)
    }

    @Test
    fun bearerRequestSendsJsonAndTheToken() {
        val params = hashMapOf<String, Any?>("serviceId" to 330001L, "type" to 1)
        // With false and a token, the expected headers below hold Content-Type and the Bearer
        // Authorization only, with no User-agent.
        val request = SplayJsonRequest(Request.Method.POST, "https://s.services.example/inf/support/submitSupport", params, false, "tok-9", ignore, null)

        // The Long is written as a JSON number, so getLong reads 330001 back unchanged.
        assertEquals(330001L, JSONObject(String(request.body!!)).getLong("serviceId"))
        assertEquals(mapOf("Content-Type" to "application/json", "Authorization" to "Bearer tok-9"), request.headers)
    }

    @Test
    fun signedRequestSignsAppIdTimestampAndTheKeySortedBody() {
        // The keys here are deliberately not in alphabetical order, so the signature check below
        // shows that the request re-sorts them.
        val json = """{"platform":"android","access_token":"t1"}"""
        val request = SplayJsonRequest("https://beta.graph.backup.example/accountapiv4/login/ConfirmDeeplink",
            hashMapOf<String, Any?>("platform" to "android", "access_token" to "t1"), "1.0", json, context, ignore, null)

        val headers = request.headers
        // The Timestamp is created by the request, so the test reads it back instead of fixing it;
        // it must be all digits.
        val timestamp = headers["Timestamp"]!!
        assertTrue(timestamp.matches(Regex("\\d+")))
        assertEquals("1.0", headers["App-ID"])
        // The signed text is App-ID, Timestamp and the key-sorted body joined by "|", e.g.
        // 1.0|<timestamp>|{"access_token":"t1","platform":"android"}. The body is not signed in
        // the order it was passed in.
        assertEquals(SdkUtils.signWithPrivateKey(context, "1.0|$timestamp|{\"access_token\":\"t1\",\"platform\":\"android\"}"), headers["Signature"])
        // The signed variant carries no User-agent header, unlike the form and apiKey variants.
        assertNull(headers["User-agent"])
        assertEquals("t1", JSONObject(String(request.body!!)).getString("access_token"))

        // With no body params the signed JSON itself is sent.
        val bare = SplayJsonRequest("https://beta.graph.backup.example/accountapiv4/login/ConfirmDeeplink", null, "1.0", json, context, ignore, null)
        // The body is the key-sorted form of the JSON argument, not the string as passed.
        assertEquals("""{"access_token":"t1","platform":"android"}""", String(bare.body!!))
    }
}

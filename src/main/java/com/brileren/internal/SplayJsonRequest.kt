/*
 * Builds a Volley request whose reply body is parsed into a JSONObject. The constructor used picks
 * one of four modes: form parameters, an apiKey header, a bearer token, or a signed JSON body. The
 * fields each constructor sets then steer getHeaders and getBody, and a non-empty jsonBody takes
 * precedence over the others in both. parseNetworkResponse forces its own cache lifetimes onto
 * each successful reply, and deliverResponse hands the parsed object to the listener given at
 * construction. Every constructor sets a 10-second timeout with Volley's default retry count and
 * backoff.
 */
package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import com.android.volley.AuthFailureError
import com.android.volley.Cache
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.valraren.gamesdk.utils.NativeKeys
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class SplayJsonRequest : Request<JSONObject> {
    private var params: Map<String, Any?>? = null
    private val responseListener: Response.Listener<in JSONObject>
    private var bodyParams: Map<String, Any?>? = null
    private var useKolToken = false
    private var useBearerToken = false
    private var apiKey: String? = null
    /**
     * Public so callers can supply it. getHeaders needs it for signing and for the Kol token, and
     * only the signed constructor sets it.
     */
    var context: Context? = null
    private var accessToken: String = ""
    private var appId: String = ""
    private var jsonBody: String = ""
    private var useApiKey: Boolean = false

    /**
     * Form mode: params are sent form-encoded through getParams, and the only header is
     * User-agent.
     */
    constructor(method: Int, url: String?, params: HashMap<String, Any?>, responseListener: Response.Listener<in JSONObject>, listener: Response.ErrorListener?) : super(
        method,
        url,
        listener
    ) {
        this.params = params
        this.responseListener = responseListener
        retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }


    /**
     * apiKey mode, always POST: bodyParams go out as JSON, and the apiKey header requires a
     * non-null apiKey.
     */
    constructor(url: String?, bodyParams: HashMap<String, Any?>?, apiKey: String?, responseListener: Response.Listener<in JSONObject>, listener: Response.ErrorListener?) : super(
        Request.Method.POST,
        url,
        listener
    ) {
        this.bodyParams = bodyParams
        this.useApiKey = true
        this.responseListener = responseListener
        this.apiKey = apiKey
        retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

    /**
     * Signed mode: bodyParams is stored, but a non-empty jsonbody is what gets sent and signed. If
     * jsonbody is empty, no flag is set and the request falls back to the form path.
     */
    constructor(url: String?, bodyParams: HashMap<String, Any?>?, appId: String, jsonbody: String, context: Context, responseListener: Response.Listener<in JSONObject>, listener: Response.ErrorListener?) : super(Request.Method.POST, url, listener) {
        this.bodyParams = bodyParams
        this.appId = appId
        this.jsonBody = jsonbody
        this.context = context
        this.responseListener = responseListener
        retryPolicy = DefaultRetryPolicy(
            10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

    }


    /**
     * Bearer mode: useBearerToken is always set, so non-empty bodyParams go as JSON.
     */
    constructor(method: Int, url: String?, bodyParams: HashMap<String, Any?>?, useKolToken: Boolean, accessToken: String, responseListener: Response.Listener<in JSONObject>, listener: Response.ErrorListener?) : super(
        method,
        url,
        listener
    ) {
        this.bodyParams = bodyParams
        this.responseListener = responseListener
        this.useKolToken = useKolToken
        this.accessToken = accessToken
        this.useBearerToken = true
        retryPolicy =
            DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
    }

    override fun deliverResponse(response: JSONObject) {
        // Volley calls this only after parseNetworkResponse returned a success.
        if (responseListener != null) responseListener.onResponse(response)
    }

    override fun getBody(): ByteArray? {
        // A signed request sends the key-sorted JSON that its Signature header signs
        if (!TextUtils.isEmpty(jsonBody)) {
            return JSONObject(SdkUtils.sortJsonKeys(jsonBody)).toString().toByteArray(charset(getParamsEncoding()))
        }
        // JSON-style requests send bodyParams as a JSON object when there are any
        return if ((useApiKey || useBearerToken) && bodyParams != null && bodyParams!!.size > 0) {
            encodeParameters(bodyParams!!, getParamsEncoding())
        } else {
            // Otherwise the default body of Request, if any
            try {
                // In form mode this is Volley's form encoding of getParams. With null or empty
                // params Volley returns null, so no body is sent.
                super.getBody()
            } catch (authFailureError: AuthFailureError) {
                byteArrayOf()
            }
        }
    }

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()

        if (!TextUtils.isEmpty(jsonBody)) {
            // Signed request headers
            val sortedJson = SdkUtils.sortJsonKeys(jsonBody)

            val jsonObject = JSONObject(sortedJson)
            // Taken on each call, so every call to getHeaders yields a new timestamp and
            // signature.
            val timestamp = SdkUtils.getUnixTime()
            // The signed text is appId, timestamp and the compact JSON joined by "|", for example
            // app|123|{"a":1,"b":2}. getBody rebuilds the identical JSON text through the same
            // sortJsonKeys and toString steps.
            val sign = "$appId|$timestamp|${jsonObject}"

            // Throws if context is null.
            val signature = SdkUtils.signWithPrivateKey(context!!, sign)
            headers["Signature"] = signature
            headers["App-ID"] = appId
            headers["Timestamp"] = timestamp.toString()
            headers["Content-Type"] = "application/json"

        } else if (useBearerToken) {
            // Bearer token headers
            headers["Content-Type"] = "application/json"
            if (useKolToken) {
                // context must have been set through the public property, since the bearer
                // constructor does not set it.
                headers["Authorization"] = "Bearer ${NativeKeys.getKolToken(context!!)}"
            }
            // This is checked after the Kol token, so a non-empty accessToken replaces it. With
            // useKolToken true and accessToken "abc", Authorization ends up as "Bearer abc".
            if (!TextUtils.isEmpty(accessToken)) {
                headers["Authorization"] = "Bearer $accessToken"
            }

        } else {
            // Basic fallback headers
            headers["User-agent"] = "SplaySDK"

            if (useApiKey) {
                headers["Content-Type"] = "application/json"
                // Throws if apiKey is null.
                headers["apiKey"] = apiKey!!
            }
        }

        return headers
    }

    /**
     * Form bodies are sent as text. As in the JSON bodies, entries with a null value are left out.
     */
    override fun getParams(): Map<String, String>? {
        // Non-null values become their toString, so 5 is sent as "5". The result is null outside
        // form mode, where params is never set.
        return params?.filterValues { it != null }?.mapValues { it.value.toString() }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            val parsed: String
            // Volley returns null here when the reply's headers forbid caching. A fresh entry is
            // used instead, so the reply is still cached.
            var cacheEntry = HttpHeaderParser.parseCacheHeaders(response)
            if (cacheEntry == null) {
                cacheEntry = Cache.Entry()
            }
            val cacheHitButRefreshed: Long = 1000 // cache hit is refreshed after 1 second
            val cacheExpired: Long = 24 * 60 * 60 * 1000 // in 24 hours this cache entry expires
            val now = System.currentTimeMillis()
            // Server cache headers are overridden. With now = 5,000 ms, softTtl is 6,000 and ttl
            // is 86,405,000. After one second a cached hit is delivered and then refreshed, and
            // after a day it is refetched.
            val softExpire = now + cacheHitButRefreshed
            val ttl = now + cacheExpired
            cacheEntry.data = response.data
            cacheEntry.softTtl = softExpire
            cacheEntry.ttl = ttl
            var headerValue: String?
            headerValue = response.headers!!["Date"]
            if (headerValue != null) {
                cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue)
            }
            headerValue = response.headers!!["Last-Modified"]
            if (headerValue != null) {
                cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue)
            }
            cacheEntry.responseHeaders = response.headers
            // The body is decoded as UTF-8 whatever charset the Content-Type names. A body that is
            // not a JSON object becomes a ParseError through the JSONException handler.
            parsed = String(response.data, Charset.forName("UTF-8"))
            Response.success(JSONObject(parsed), cacheEntry)
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    companion object {
        private fun encodeParameters(params: Map<*, *>, paramsEncoding: String): ByteArray {
            val encodedParams = JSONObject()
            try {
                for (entry in params.entries) {
                    val key = entry.key as String?
                    val value = entry.value
                    // Entries with a null key or value are skipped, so {"a":1,"b":null} encodes as
                    // {"a":1}.
                    if (key != null && value != null) {
                        encodedParams.put(key, value)
                    }
                }
                return encodedParams.toString().toByteArray(charset(paramsEncoding))
            } catch (uee: UnsupportedEncodingException) {
                // An empty body is sent, as said above
            } catch (e: JSONException) {
                // An empty body is sent, as said above
            }
            return ByteArray(0)
        }
    }

}

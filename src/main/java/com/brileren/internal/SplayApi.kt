/*
 * Builds the SDK's account, login, billing, content, ranking and tracking HTTP requests and hands
 * them to one Volley RequestQueue shared by every instance and by the companion functions.
 * initialize must run first. It stores the Activity as context, loads the preference session and
 * language, and sets the agency ids. It then picks apiKey and baseUrl from the manifest's
 * "sandbox" meta-data flag. Instance methods read those fields to fill a HashMap of device,
 * agency, tracking and language params and wrap it in a SplayJsonRequest, mostly with a 10 s retry
 * policy; results arrive later on the caller's listeners. Companion functions call fixed hosts and
 * need only the static queue, while isUrlReachable and resolveApiDomain do blocking network I/O on
 * the calling thread.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast

import cn.thinkingdata.analytics.TDAnalytics

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.valraren.splay.R

import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds one set of settings from initialize (context, keys, agency ids, language,
 * host). The queue lives in the companion, so a second instance sends through the same queue as
 * the first.
 */
class SplayApi internal constructor() {
    /**
     * The Activity given to initialize. It is used for the device id, app version, carrier,
     * connectivity checks and toasts, and stays null until initialize runs.
     */
    private var context: Context? = null
    /**
     * Set by initialize to either apiKey or sandboxApiKey. It goes into query strings and into the
     * signs built by SdkUtils, and every `apiKey!!` throws while it is null.
     */
    private var apiKey: String? = null
    /**
     * Once non-empty it survives later initialize calls, because initialize only refills it when
     * it is null or empty. Like the other optional ids, it is sent as agency_id only when
     * non-empty.
     */
    private var agencyId: String? = null
    private var lang: String? = null
    /**
     * Unlike agencyId, this is overwritten from SdkUtils.getAgencyId on each initialize that finds
     * meta-data.
     */
    private var localAgencyId: String? = null
    /**
     * Read from the manifest meta-data in initialize. It is false when the key is absent, because
     * Bundle.getBoolean defaults to false.
     */
    private var sandbox = false
    /**
     * Host prefix for the accountapiv4 and billing paths. String.format writes a null value as the
     * text "null", so a request built before initialize gets an endpoint starting with "null".
     */
    var baseUrl: String? = null
    /**
     * Assigned from PreferenceHelper.getInstance in initialize. Most builders dereference it with
     * `!!`, so they throw before anything is queued when initialize has not run.
     */
    var userSession: PreferenceHelper? = null

    companion object {
        /**
         * Static accessor for Java callers. A new value redirects later baseUrl-based requests of
         * that instance, but not the companion requests or the methods that name their own host.
         */
        @JvmStatic
        fun setBaseUrl(splayApi: SplayApi, url: String?) {
            splayApi.baseUrl = url
        }

        @JvmStatic
        fun getBaseUrl(splayApi: SplayApi): String? {
            return splayApi.baseUrl
        }

        /**
         * The single queue every request goes to. initialize copies it from ConfigLoader, and most
         * methods add with `requestQueue!!`, so calling them earlier throws NullPointerException
         * instead of reaching the error listener.
         */
        @JvmField
        var requestQueue: RequestQueue? = null
        @JvmField
        var sharedInstance: SplayApi? = null

        @JvmStatic
        fun checkSelf(self: SplayApi) {
        }

        /**
         * Exposes the private builder to Java. Each call returns a new map, so the caller may
         * change it without touching later requests.
         */
        @JvmStatic
        fun getCommonParams(splayApi: SplayApi): HashMap<String, Any?> {
            return splayApi.buildCommonParams()
        }

        @JvmStatic
        fun getApiKey(splayApi: SplayApi): String? {
            return splayApi.apiKey
        }

        /**
         * Uses a fixed service host rather than baseUrl, so the sandbox flag does not change where
         * this goes. The GET carries serviceId in the query and an empty param map.
         */
        @JvmStatic
        fun requestRankingServers(serviceId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint = defaultApiDomain + "/spa/ranking/servers?serviceId=" + serviceId
            val params = HashMap<String, Any?>()
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params, listener, errorListener)
            // Volley's DefaultRetryPolicy(10000, 1, 1f) gives the first attempt 10 s, then allows
            // one retry whose timeout grows by 10000 × 1 to 20000 ms. The error listener therefore
            // fires after at most two attempts, roughly 30 s in total.
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            // Volley then neither answers from nor writes to its cache, so each call reaches the
            // network.
            request.setShouldCache(false)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun requestNewsList(serviceId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            // Asks for page 1 with 15 items and passes contentType -1 through as given.
            val endpoint = "$defaultApiDomain/spa/content/news?serviceId=$serviceId&contentType=-1&pageindex=1&pagesize=15"
            val params = HashMap<String, Any?>()
            // No setShouldCache(false) here, so this request keeps Volley's default caching
            // behaviour.
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params, listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun requestNewsFeed(serviceId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint =  "$defaultApiDomain/spa/content/news?serviceId=$serviceId&contentType=-1&pageindex=1&pagesize=15"
            val params = HashMap<String, Any?>()
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params, listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun requestNewsDetail(postId: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            // postId goes only into the query; the param map stays empty.
            val endpoint =  "$defaultApiDomain/spa/content/newsdetail?id=$postId"
            val params = HashMap<String, Any?>()
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params, listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        /**
         * `Listener<in JSONObject>` also accepts a listener typed for a supertype of JSONObject.
         */
        @JvmStatic
        fun requestBadWords(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint = "$defaultApiDomain/spa/content/badwords"
            val request = SplayJsonRequest(Request.Method.GET, endpoint, HashMap<String, Any?>(), listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun isUrlReachable(context: Context?, urlString: String?): Boolean {
            var result = false
            // `context!!` sits outside the try, so a null context throws to the caller instead of
            // returning false.
            val manager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = manager.activeNetworkInfo
            // With no active or no connected network the method returns false without opening any
            // connection.
            if (netInfo != null && netInfo.isConnected) {
                try {
                    // The given string is passed through ConfigLoader.rewriteUrl together with the
                    // value readServerBaseUrl returns, and the result is what gets probed.
                    val url: URL = URL(ConfigLoader.rewriteUrl(urlString, ConfigLoader.readServerBaseUrl(context)))
                    val conn = url.openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "Android Application")
                    // A 3000 ms connect timeout plus a 3000 ms read timeout bound one probe to
                    // about 6 s.
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    conn.connect()
                    // Only status 200 counts. Any other code, including other 2xx codes, leaves
                    // the result false.
                    result = conn.responseCode == 200
                    conn.disconnect()
                } catch (e: IOException) {
                } catch (e: NullPointerException) {
                } catch (e: IllegalStateException) {
                } catch (e: Exception) {
                    // The host counts as unreachable, and result stays false
                }
            }

            return result
        }

        /**
         * Sends an analytics event through TDAnalytics, but only when its name is on a stored
         * list. Any exception along the way drops the event silently.
         */
        @JvmStatic
        fun sendThinkingData(eventName: String, context: Context?, jsonData: JSONObject){
                try {
                // The event list is a stored, encrypted value decrypted on every call. While it is
                // blank nothing is ever tracked.
                val jsonResponse = SdkUtils.decryptPbkdf2Text(context, "KEY_TRACKING_DATA")
                if (jsonResponse.isBlank()) return
                val events = JsonDataParser.parseThinkingDataEvents(jsonResponse)
                // The parsed list acts as an allow-list. For example, if the list holds only
                // "login", then sendThinkingData("purchase", ...) sends nothing.
                if (events.contains(eventName)) {
                    TDAnalytics.track(eventName, jsonData)
                }
                else {
                    // An event that is not in the list is dropped
                }
            } catch (e: Exception) {
                // A failed event is dropped
            }
        }

        @JvmStatic
        fun buildAvatarUrl(userId: String?): String {
            var url = "http://media.portal.example/avatar/account/"
            val cUserId: BigInteger
            try {
                // A null userId reaches `!!` and throws, and a non-numeric one makes BigInteger
                // throw NumberFormatException. Both cases return "".
                cUserId = userId?.let { BigInteger(it)}!!
            } catch (e: Exception) {
                return ""
            }
            try {
                val n1 = BigInteger("1000000")
                val n2 = BigInteger("1000")
                // BigInteger.divide truncates toward zero. An id of 999 therefore gives id1 = 0
                // and id2 = 0, producing "0/0/999/".
                val id1 = cUserId.divide(n1)
                val id2 = cUserId.divide(n2)
                url += "$id1/$id2/$cUserId/"
            } catch (e: Exception) {
                return url
            }
            try {
                // Adds the file name after the folder path. Both earlier exits return before this
                // step, so a returned path without the file name means the folder step failed.
                url = "$url$cUserId.png.200.200.cache"
            } catch (e: Exception) {
                return url
            }
            return url
        }

        @JvmStatic
        fun requestRankingGroup(serverId:Int, serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint = "$defaultApiDomain/spa/ranking/group?serviceId=$serviceId&serverId=$serverId"
            val params = HashMap<String, Any?>()
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params,
                    listener, errorListener)

            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun requestRoleRanking(type: Int, serverId: Int, serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint = "$defaultApiDomain/spa/ranking/role?serviceId=$serviceId&serverId=$serverId&type=$type"
            val params = HashMap<String, Any?>()

            val request = SplayJsonRequest(Request.Method.GET, endpoint, params,
                    listener, errorListener)

            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun requestAppConfig(serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
            val defaultApiDomain = "https://s.services.example"
            val endpoint = "$defaultApiDomain/spa/button/appinfo?serviceId=$serviceId"
            val params = HashMap<String, Any?>()
            val request = SplayJsonRequest(Request.Method.GET, endpoint, params,
                    listener, errorListener)

            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(request)
        }

        @JvmStatic
        fun partnerLogin(sign: String, listener: Response.Listener<in JSONObject>, errorListener: PartnerLoginErrorListener?) {
            val params = HashMap<String, Any?>()
            params["clientId"] = "YOUR_PARTNER_CLIENT_ID"
            params["deviceOs"] = "android"
            params["sign"] = sign
            // This SplayJsonRequest overload takes no method argument and receives "" as its third
            // argument. How it sends the body is decided inside SplayJsonRequest.
            val request = SplayJsonRequest("https://timetracking.backup.example/api/v1/auth/partner_login", params, "", listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        }
    }

    /**
     * Base param set shared by getConfig and getInAppProduct. agency_id, local_agency_id and lang
     * are added only when non-empty.
     */
    private fun buildCommonParams() : HashMap<String, Any?>  {
        val params = HashMap<String, Any?>()
        params["client_version"] = SdkUtils.getAppVersionName(context)
        if (context != null) {
            // device_id is read only when context is set. client_version above is stored even when
            // getAppVersionName returns null.
            params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        }
        params["device_os"] = "android"
        // The tracking_id key is always present; without a session its value is null, because the
        // safe call yields null instead of throwing.
        params["tracking_id"] = userSession?.getTrackingId()
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        return params
    }


    /**
     * Picks the host to use: the given domain when reachable, else the fallback host, else "". The
     * two probes can block for roughly 12 s in total.
     */
    fun resolveApiDomain(defaultApiDomain: String?): String? {
        var url = defaultApiDomain
        if (!isUrlReachable(context, defaultApiDomain)) {
            val fallbackDomain = "https://graph.backup.example"
            if (isUrlReachable(context, fallbackDomain)) {
                url = fallbackDomain
            } else {
                // An empty string, not null, means neither host answered. Callers have to test for
                // "" before building URLs from the result.
                return ""
            }
        }
        return url
    }

    /**
     * Posts only the non-empty credential fields, plus the device, agency, tracking, language and
     * FCM token fields.
     */
    fun updateProfile(tag: String?, userId: String, userName: String, password: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/update_profile.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(userId))
            params["user_id"] = userId

        if (!TextUtils.isEmpty(userName))
            params["username"] = userName

        if (!TextUtils.isEmpty(password))
            params["password"] = password
        val email = ""
        if (!TextUtils.isEmpty(email))
            params["email"] = email

        val deviceId = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_id"] = deviceId
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.OS_VERSION
        val carrier = SdkUtils.getCarrierName(context)
        params["carrier"] = carrier
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        // Throws when userSession is null, which happens before initialize. The request is then
        // never queued and no listener fires.
        val tracking = userSession!!.getTrackingId()
        params["tracking_id"] = tracking
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener,
                errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        // The tag lets the caller cancel this request with RequestQueue.cancelAll(tag) before it
        // completes.
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }


    /**
     * When online, posts the base64 image. When offline, shows a toast and returns, and neither
     * listener is called.
     */
    fun uploadImage(accessToken: String?, base64Image: String?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
        if (SdkUtils.isNetworkConnected(context)) {
            // apiKey and accessToken appear both in the query string and in the POST params.
            val endpoint = String.format("%s/accountapiv4/server/upload_image.aspx?api_key=%s&access_token=%s", baseUrl, apiKey, accessToken)
            val params = HashMap<String, Any?>()
            params["api_key"] = apiKey
            params["access_token"] = accessToken
            params["ibase64"] = base64Image
            val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener,
                    errorListener)

            // A 30 s first timeout grows to 60 s on the single retry, so an image upload can take
            // about 90 s before failing.
            request.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            // Shows a network error toast in place of a request; the caller's listeners stay
            // silent.
            ToastUtils.showToast(context!!, R.string.network_error_message, context!!, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Uses buildPackageParams, so the login carries a fresh request id and a sign over apiKey,
     * that id and the username.
     */
    fun login(tag: String?, username: String, password: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/login?api_key=%s", baseUrl, apiKey)
        // Not wrapped in try, so a null context or apiKey inside buildPackageParams throws to the
        // caller.
        val params = buildPackageParams(username, password)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun loginGoogle(tag: String?, googleId: String, email: String, userName: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        try {
            // The offline check happens before anything is built. When offline, only the toast on
            // the else branch runs.
            if (SdkUtils.isNetworkConnected(context)) {
                val endpoint = String.format("%s/accountapiv4/server/create_info_google?api_key=%s", baseUrl, apiKey)
                val params = buildGoogleLoginParams(googleId, email, userName)
                val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

                request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
                request.setTag(tag)
                request.setShouldCache(false)
                // Picks up ConfigLoader's queue when the shared one is still null, so this path
                // can work before initialize has copied it.
                if (requestQueue == null) requestQueue = ConfigLoader.requestQueue
                if (requestQueue != null) {
                    requestQueue!!.add(request)
                } else {
                    // With no queue anywhere the user sees the maintenance message, and neither
                    // listener fires.
                    Toast.makeText(context, context!!.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Swallowed: neither listener fires
        }
    }

    fun getUserInfo(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // The access token comes from the session and travels in the query, not in the params.
        val endpoint =  String.format("%s/accountapiv4/server/get_user_info.aspx?access_token=%s&api_key=%s", baseUrl, userSession!!.getAccessToken(), apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params,
                listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        // getUserInfo and checkUpdateInfo share the tag "o8", so cancelAll("o8") cancels both.
        request.setTag("o8")
        requestQueue!!.add(request)
    }

    fun checkUpdateInfo(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // The URL has no query; api_key, access_token and the other fields all travel in the POST
        // params.
        val endpoint =  String.format("%s/accountapiv4/server/check_updateinfo.aspx", baseUrl)
        val params = HashMap<String, Any?>()
        params["user_name"] = userSession!!.getUserName()
        params["account_id"] = userSession!!.getAccountId()
        val deviceId = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_id"] = deviceId
        params["access_token"] = userSession!!.getAccessToken()
        params["api_key"] = apiKey
        // The sign is computed from context and apiKey. A null apiKey throws here, before the
        // request exists.
        val sign = SdkUtils.buildSignUpdateSignature(context, apiKey!!)
        params["sign"] = sign
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag("o8")
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun guestLogin(tag: String?, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        try {
            val endpoint =  String.format("%s/accountapiv4/server/fast_login.aspx?api_key=%s", baseUrl, apiKey)
            // A guest login is a package login with empty credentials: username "" goes into both
            // the params and the sign, and the password field is left out.
            val params = buildPackageParams("", "")
            val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            // Swallowed: neither listener fires
        }
    }

    /**
     * Params are built in the calling thread before queueing. With no stored user name the
     * device is still checked, with an empty user name in the sign.
     */
    fun checkDevice(listener: DeviceCheckListener, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/check_device.aspx?api_key=%s", baseUrl, apiKey)
        // The map is built once here and held by the request, so a Volley retry resends the same
        // request_id and sign.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, buildDeviceCheckParams(), listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun registerByMobile(tag: String?, username: String, password: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        try {
            // When offline it shows a toast; any exception while building is swallowed below.
            if (SdkUtils.isNetworkConnected(context)) {
                val endpoint =  String.format("%s/accountapiv4/server/register_mobile.aspx?api_key=%s", baseUrl, apiKey)
                val params = buildMobileRegisterParams(username, password)
                val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

                request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
                request.setTag(tag)
                request.setShouldCache(false)
                requestQueue!!.add(request)
            } else {
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Swallowed: neither listener fires
        }
    }

    /**
     * Registration fields keyed by "mobile". Unlike buildPackageParams it adds no request id or
     * sign.
     */
    fun buildMobileRegisterParams(mobile: String, password: String): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["mobile"] = mobile
        params["password"] = password
        val deviceId = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_id"] = deviceId
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.OS_VERSION
        if (!TextUtils.isEmpty(agencyId)) params["agency_id"] = agencyId
        if (!TextUtils.isEmpty(localAgencyId)) params["local_agency_id"] = localAgencyId
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        return params
    }

    /**
     * Sends no api_key or lang. The service id is converted to a string and the account id is
     * passed as stored.
     */
    fun requestRoleExist(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/query_role_exist.aspx", baseUrl)
        val params = HashMap<String, Any?>()
        params["gameUID"] = userSession!!.getServiceId().toString()
        params["roleId"] = userSession!!.getAccountId()
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun requestAdsLpm(tag: String?, accessToken: String?, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // Uses the fixed service host, not baseUrl, and GET with empty params; the key and token
        // ride in the query.
        val endpoint = String.format("https://s.services.example/ads/v1/lpm?api_key=%s&access_token=%s", apiKey, accessToken)
        val params = HashMap<String, Any?>()
        val request = SplayJsonRequest(Request.Method.GET, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * The mobile reset flow uses one endpoint, and "step" selects the stage. Step 1 sends username
     * and hidemobile, step 2 adds otp, and step 3 adds new_password.
     */
    fun forgotPasswordByMobileStep1(tag: String?, username: String, lastDigit: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["username"] = username
        params["step"] = "1"
        params["hidemobile"] = lastDigit
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Used by registerByUsername. Compared with buildPackageParams it has no request id, sign,
     * package name or client version, and it always includes password, even when empty.
     */
    private fun buildLoginParams(username: String, password: String): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["username"] = username
        params["password"] = password
        val deviceId = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_id"] = deviceId
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.getOSVersion()
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        if (userSession != null) {
            params["tracking_id"] = userSession!!.getTrackingId()
        }
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        return params
    }

    /**
     * Stage 2 of the forgot_by_mobile flow: the same fields as step 1 plus the otp.
     */
    fun forgotPasswordByMobileStep2(tag: String?, username: String, otp: String, lastDigits: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint =  String.format("%s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["username"] = username
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Fetches banner content from a separate host using the session's account id. Any exception,
     * including a missing session, is swallowed and no listener fires.
     */
    fun requestBannerData(serviceId: Long, bannerResponseListener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        try {
            val accountId = userSession!!.getAccountId()
            // serviceId is sent through toInt(), which keeps only the low 32 bits of the Long, and
            // a null account id is written as "null".
            val endpoint = String.format("https://crm-ads.backup.example/api/dynamic-advertising/contents?service_id=%s&scoin_id=%s", serviceId.toInt(), accountId)
            val params = HashMap<String, Any?>()
            val requestBanner = SplayJsonRequest(Request.Method.GET, endpoint, params,
                    bannerResponseListener, errorListener)

            requestBanner.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue!!.add(requestBanner)
        } catch (e: Exception) {
            // Swallowed: neither listener fires
        }
    }

    /**
     * Sends agency_id but no local_agency_id or tracking_id, unlike most account calls.
     */
    fun deleteByEmail(tag: String?, access_token: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint =  String.format("%s/accountapiv4/server/delete_by_email.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(agencyId)) params["agency_id"] = agencyId
        params["access_token"] = access_token
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Posts with step fixed at "2", together with otp and hidemobile, and adds local_agency_id and
     * tracking_id, which deleteByEmail leaves out.
     */
    fun deleteByMobile(tag: String?, access_token: String, otp: String, lastDigits: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint =  String.format("%s/accountapiv4/server/delete_by_mobile.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["access_token"] = access_token
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        if (!TextUtils.isEmpty(agencyId)) params["agency_id"] = agencyId
        if (!TextUtils.isEmpty(localAgencyId)) params["local_agency_id"] = localAgencyId
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Stage 3 repeats the otp and hidemobile values of stage 2 and adds the new password.
     */
    fun forgotPasswordByMobileStep3(tag: String?, username: String, otp: String, lastDigits: String, newPassword: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint =  String.format("%s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["username"] = username
        params["step"] = "3"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        params["new_password"] = newPassword
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun registerByUsername(tag: String?, username: String, password: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        try {
            val endpoint =  String.format("%s/accountapiv4/server/register?api_key=%s", baseUrl, apiKey)
            // Uses buildLoginParams, so this request carries no sign. Errors while building, such
            // as a null session, are swallowed.
            val params = buildLoginParams(username, password)
            val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            request.setShouldCache(false)
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            // Swallowed: neither listener fires
        }
    }

    /**
     * Sends only the username plus the agency, tracking and language fields.
     */
    fun forgotPasswordByEmail(tag: String?, username: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint =  String.format("%s/accountapiv4/server/forgot_by_email.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["username"] = username
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)

        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Wraps the config listeners in a ReachabilityCallback and runs a ReachabilityTask against the
     * current baseUrl; the task's outcome reaches the callback.
     */
    fun runReachabilityCheck(configLoaderListener: ConfigResponseListener, configLoaderError: ConfigErrorListener?) {
        val responseCallback = ReachabilityCallback(this, configLoaderListener, configLoaderError)

        // baseUrl is read at this moment. A later setBaseUrl does not change the task that was
        // already created.
        val task: ReachabilityTask = ReachabilityTask(this, responseCallback, baseUrl)
        task.execute()
    }

    /**
     * The SDK configuration that ConfigResponseListener reads. runReachabilityCheck sends it once
     * baseUrl answers.
     */
    fun getConfig(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/get_config.aspx?api_key=%s", baseUrl, apiKey)
        // The body is buildCommonParams, built on the calling thread when the request is created.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, buildCommonParams(), listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Sets up the instance and returns it for chaining. The order matters: context and session
     * come first because the later steps read them.
     */
    fun initialize(activity: Activity?, apiKey: String?, sandboxApiKey: String?): SplayApi {
        this.context = activity
        this.userSession = PreferenceHelper.getInstance(activity)
        lang = LocaleHelper.getLanguage(activity)
        // ConfigLoader.init has to run before its requestQueue is copied into the shared field.
        ConfigLoader.init(activity)
        requestQueue = ConfigLoader.requestQueue
        try {
            // `activity!!` is inside the try, so a null activity is caught by the
            // NullPointerException handler and the instance is returned unconfigured.
            val applicationInfo: ApplicationInfo = activity!!.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            val metaData: Bundle? = applicationInfo.metaData
            if (metaData != null) {
                sandbox = metaData.getBoolean("sandbox")
                // Precedence: keep a non-empty agencyId, else the session's stored one, else
                // SdkUtils.getAgencyId. For example, a first run with nothing stored takes the
                // SdkUtils value, and later runs keep it.
                if (agencyId == null || TextUtils.isEmpty(agencyId)) {
                    agencyId = userSession!!.getAgencyId()
                    if (TextUtils.isEmpty(agencyId)) {
                        agencyId = SdkUtils.getAgencyId(activity)
                    }
                }
                localAgencyId = SdkUtils.getAgencyId(activity)
                // The "sandbox" meta-data flag selects the test key and host
                if (sandbox) {
                    this.apiKey = sandboxApiKey
                    baseUrl = "https://sandbox.graph.accounts.example"
                    return this
                }
                this.apiKey = apiKey
                baseUrl = "https://graph.accounts.example"
                return this
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Without the meta-data, apiKey and baseUrl stay as they were
        } catch (e: NullPointerException) {
            // Without the meta-data, apiKey and baseUrl stay as they were
        }
        // Also reached when the application has no meta-data bundle, with apiKey and baseUrl left
        // at their earlier values.
        return this
    }

    fun getInAppProduct(accessToken: String?, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // agencyId is formatted straight into the query, so a null value is sent as "null".
        val endpoint = String.format("%s/billingapi/server/get_inapp_product.aspx?api_key=%s&access_token=%s&agency_id=%s", baseUrl, apiKey, accessToken, agencyId)
        val msg = "endpoint- getInAppProduct = $endpoint"
        val request = SplayJsonRequest(Request.Method.POST, endpoint, buildCommonParams(), listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        // With no queue the request is dropped silently and neither listener fires.
        if (requestQueue != null) {
            requestQueue!!.add(request)
        }
    }

    /**
     * The request id is the current Unix time, and the same string goes into request_id and into
     * the sign. Both are built from one read so they always match. With no user name stored yet
     * the sign covers "", as guestLogin's does. This builder sends the key as "request_id", while buildPackageParams
     * uses "requestId". sdk_version here is the literal "100", while buildTrackingInfoParams reads
     * it from a string resource.
     */
    fun buildDeviceCheckParams(): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["client_version"] = SdkUtils.getAppVersionName(context)
        params["sdk_version"] = "100"
        // username and the sign read the helper from PreferenceHelper.getInstance(context), while
        // tracking_id and fcm_token read the userSession field that initialize filled from the
        // same call.
        val session = PreferenceHelper.getInstance(context)!!
        params["username"] = session.getUserName()
        params["tracking_id"] = userSession!!.getTrackingId()
        val requestId = SdkUtils.getUnixTime().toString()
        val userName = PreferenceHelper.getInstance(context)!!.getUserName()
        params["request_id"] = requestId
        // The sign covers apiKey, this request id and the user name, and `apiKey!!` throws before
        // initialize.
        params["sign"] = SdkUtils.buildRequestSign(context, apiKey!!, requestId, userName.orEmpty())
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        return params
    }

    fun buildPackageParams(username: String, password: String): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        val msg = "context!!.packageName = ${context!!.packageName}"
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["client_version"] = SdkUtils.getAppVersionName(context)
        // context!! throws when context is unset. guestLogin catches that, while login lets it
        // reach its caller.
        params["package_name"] = context!!.packageName
        params["username"] = username
        params["sdk_version"] = "100"
        if (userSession != null) {
            params["tracking_id"] = userSession!!.getTrackingId()
        }
        // The Unix time read once serves as both requestId and the sign input, so the two always
        // agree.
        val requestId = SdkUtils.getUnixTime().toString()
        params["requestId"] = requestId
        params["sign"] = SdkUtils.buildRequestSign(context, apiKey!!, requestId, username)
        // The password is added only when non-empty, so guestLogin's "" never appears as a field.
        if (!TextUtils.isEmpty(password)) {
            params["password"] = password
        }
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.getOSVersion()
        params["carrier"] = SdkUtils.getCarrierName(context)
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        return params
    }

    /**
     * Posts the stored sponsor code with the service and account ids; gameAccount and gamePotUid
     * both carry the account id.
     */
    fun requestDataWithCodeKOL(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/sponsor_start.aspx", baseUrl)
        val params = HashMap<String, Any?>()
        params["gameUid"] = userSession!!.getServiceId().toString()
        params["gameAccount"] = userSession!!.getAccountId()
        params["gamePotUid"] = userSession!!.getAccountId()
        val ctx = context
        // Create the shared preference helper on first use
        if (PreferenceHelper.instance == null) {
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(ctx)
                    }
                    if (helper.editor == null) {
                        helper.editor = helper.store!!.edit()
                    }
                    // Published once set up, as a thread that sees it skips the lock
                    PreferenceHelper.instance = helper
                }
            }
        }
        // Read from the shared PreferenceHelper.instance that the block above guarantees exists.
        params["sponsorCode"] = PreferenceHelper.instance!!.getSponsorCode()
        params["eventUnixTime"] = SdkUtils.getUnixTime().toString()
        // This overload takes a flag and a string after the params (true and "" here), and the
        // request also receives the context before it is queued.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, true, "", listener, errorListener)
        request.context = context
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Facebook login: optional profile fields are sent only when non-empty, while the device,
     * agency, tracking, FCM and user_token fields are always sent.
     */
    fun loginFacebook(tag: String?, facebookId: String, email: String, facebookUserName: String, facebookName: String, facebookGender: String, tokenBusiness: String, userToken: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/oauth_facebook.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(facebookId)) {
            params["facebookId"] = facebookId
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        if (!TextUtils.isEmpty(facebookUserName)) {
            params["facebookUserName"] = facebookUserName
        }
        // facebookName falls back to facebookUserName. A name of "" with user name "abc" sends
        // "abc", and both empty sends "", so the key is always present.
        if (!TextUtils.isEmpty(facebookName)) {
            params["facebookName"] = facebookName
        } else {
            params["facebookName"] = facebookUserName
        }
        if (!TextUtils.isEmpty(facebookGender)) {
            params["facebookGender"] = facebookGender
        }
        if (!TextUtils.isEmpty(tokenBusiness)) {
            params["facebookToken"] = tokenBusiness
        }
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.OS_VERSION
        params["carrier"] = SdkUtils.getCarrierName(context)
        params["client_version"] = SdkUtils.getAppVersionName(context)
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        params["user_token"] = userToken
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Builds the same five fields twice: as a param map and, separately, as a JSON string body.
     */
    fun confirmDeeplink(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val params = HashMap<String, Any?>()
        params["payload"] = userSession!!.getPayload().toString()
        params["access_token"] = userSession!!.getAccessToken()
        params["platform"] = "android"
        params["client_version"] = SdkUtils.getAppVersionName(context)
        params["sdk_version"] = "100"
        // The version name is required here, and `!!` throws when SdkUtils returns null.
        val versionName = SdkUtils.getAppVersionName(context)!!
        val bodyParams = HashMap<String, Any?>()
        bodyParams["payload"] = userSession!!.getPayload().toString()
        bodyParams["access_token"] = userSession!!.getAccessToken()
        bodyParams["platform"] = "android"
        bodyParams["client_version"] = SdkUtils.getAppVersionName(context)
        bodyParams["sdk_version"] = "100"
        val body = JSONObject(bodyParams as Map<*, *>).toString()
        val ctx = context!!
        // Goes to a fixed host, not baseUrl, using the overload that takes the version name, the
        // JSON body and the context.
        val request = SplayJsonRequest("https://beta.graph.backup.example/accountapiv4/login/ConfirmDeeplink", params, versionName, body, ctx, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Google fields are renamed on the way: email becomes googleEmail and userName becomes
     * googleName. Each is sent only when non-empty.
     */
    fun buildGoogleLoginParams(googleId: String?, email: String?, userName: String?): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(googleId)) {
            params["googleId"] = googleId
        }
        if (!TextUtils.isEmpty(email)) {
            params["googleEmail"] = email
        }
        if (!TextUtils.isEmpty(userName)) {
            params["googleName"] = userName
        }
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.OS_VERSION
        params["carrier"] = SdkUtils.getCarrierName(context)
        params["client_version"] = SdkUtils.getAppVersionName(context)
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        return params
    }

    fun registerMobileActive(tag: String?, username: String, password: String, countryCode: String, otp: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/register_mobile_active.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        // The username argument is sent under the "mobile" key together with the OTP.
        params["mobile"] = username
        params["password"] = password
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        params["device_os_version"] = AppInfo.OS_VERSION
        params["otp"] = otp
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        params["fcm_token"] = userSession!!.getFcmToken()
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun savePurchase(accessToken: String?, transactionId: String?, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // Targets the same path as requestAdsLpm, but as a POST with lastTransactionId added to
        // the query and the purchase fields in the body.
        val endpoint = String.format("https://s.services.example/ads/v1/lpm?api_key=%s&access_token=%s&lastTransactionId=%s", apiKey, accessToken, transactionId)
        val msg = "endpoint - savePurchase $endpoint"
        val params = HashMap<String, Any?>()
        params["api_key"] = apiKey
        params["transaction_id"] = transactionId
        params["access_token"] = accessToken
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        // 30 s first timeout, 60 s on the retry.
        request.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
        // A fixed tag, so cancelAll with this tag also cancels any other request carrying the same
        // tag.
        request.setTag("SplayGameSDK")
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun checkRequestDataKOL(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val serviceId = userSession!!.getServiceId()
        val accountId = userSession!!.getAccountId()
        // The service id is formatted into the gameAbbr parameter of a GET with an empty body.
        val endpoint = String.format("%s/accountapiv4/server/sponsor_newinfo.aspx?gameAbbr=%s&gameAccount=%s", baseUrl, serviceId, accountId)
        val request = SplayJsonRequest(Request.Method.GET, endpoint, HashMap<String, Any?>(), true, "", listener, errorListener)
        request.context = context
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun logout(userId: String?, listener: Response.Listener<in JSONObject>, errorListener: LogoutErrorListener?) {
        // The error side is typed as LogoutErrorListener; the user id is passed as given and may
        // be null.
        val endpoint = String.format("%s/accountapiv4/server/logout?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        params["user_id"] = userId
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun verifyInAppPurchase(tag: String?, accessToken: String?, partnerInfo: String, amount: String, transactionId: String, description: String, verificationInfo: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // The same offline rule as uploadImage applies: a toast is shown and no listener fires.
        if (SdkUtils.isNetworkConnected(context)) {
            // Uses the billingapiv4 path, unlike getInAppProduct's billingapi path.
            val endpoint = String.format("%s/billingapiv4/server/from_inapp.aspx?access_token=%s&api_key=%s", baseUrl, accessToken, apiKey)
            val params = HashMap<String, Any?>()
            params["amount"] = amount
            params["transaction_id"] = transactionId
            params["description"] = description
            params["device_os"] = "android"
            params["verification_info"] = verificationInfo
            params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
            params["partner_info"] = partnerInfo
            if (!TextUtils.isEmpty(agencyId)) {
                params["agency_id"] = agencyId
            }
            if (!TextUtils.isEmpty(localAgencyId)) {
                params["local_agency_id"] = localAgencyId
            }
            params["tracking_id"] = userSession!!.getTrackingId()
            if (!TextUtils.isEmpty(lang)) {
                params["lang"] = lang
            }
            val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            ToastUtils.showToast(context!!, R.string.network_error_message, context!!, Toast.LENGTH_SHORT)
        }
    }

    fun deleteAccount(tag: String?, access_token: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // Sends agency_id but no local_agency_id or tracking_id, like deleteByEmail.
        val endpoint = String.format("%s/accountapiv4/server/delete.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(agencyId)) params["agency_id"] = agencyId
        params["access_token"] = access_token
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["device_os"] = "android"
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun submitSupport(token: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = "https://s.services.example/inf/support/submitSupport"
        val params = HashMap<String, Any?>()
        params["code"] = userSession!!.getSponsorCode()
        params["serviceId"] = userSession!!.getServiceId()
        params["type"] = 1
        // The overload with false and the caller's token; type is sent as the integer 1, not a
        // string.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, false, token, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun getUserInfoByName(tag: String?, username: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // username is sent only when non-empty.
        val endpoint = String.format("%s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%s", baseUrl, apiKey)
        val params = HashMap<String, Any?>()
        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        if (!TextUtils.isEmpty(localAgencyId)) {
            params["local_agency_id"] = localAgencyId
        }
        params["tracking_id"] = userSession!!.getTrackingId()
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Param set for requestTrackingInfo, with the tracking partners turned into a JSONArray so
     * that they go out as an array.
     */
    fun buildTrackingInfoParams(): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["service_id"] = userSession!!.getServiceId()
        params["platform"] = "android"
        params["client_version"] = SdkUtils.getAppVersionName(context)
        // sdk_version comes from a string resource here, while other builders use the literal
        // "100".
        params["sdk_version"] = context!!.getString(R.string.sdk_version)
        val trackingPartners = userSession!!.getTrackingPartners()
        params["tracking_partners"] = JSONArray(trackingPartners)
        return params
    }

    /**
     * Sends one analytics log entry with network, device, session and optional account data.
     */
    fun sendTrackingEvent(eventName: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?, isAnonymous: Boolean, eventValue: HashMap<String, Any?>?) {
        val params = HashMap<String, Any?>()
        // The client IP falls back to "" when there is no session or no stored IP.
        val clientIp = userSession?.getClientIp() ?: ""
        params["clientIp"] = clientIp
        params["platform"] = "android"
        if (eventValue != null) {
            // eventValue is nested as a JSON object and omitted entirely when null.
            params["eventValue"] = JSONObject(eventValue as Map<*, *>)
        }
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // wifi is true only when an active network of type WIFI exists; no network gives false.
        params["wifi"] = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
        val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        params["operatorName"] = telephonyManager.simOperatorName
        params["carrier"] = SdkUtils.getCarrierName(context)
        params["orignalUrl"] = "https://s.services.example/ads/v1/log"
        params["app_instance_id"] = userSession!!.getAppInstanceId()
        params["deviceType"] = Build.MODEL
        params["osVersion"] = Build.VERSION.RELEASE
        // The system http.agent property may be null, and null is then stored.
        params["userAgent"] = System.getProperty("http.agent")
        params["httpReferrer"] = ""
        params["advertisingId"] = userSession!!.getTrackingId()
        // Anonymous events omit accountId and accountName.
        if (!isAnonymous) {
            params["accountId"] = userSession!!.getAccountId()
            params["accountName"] = userSession!!.getUserName()
        }
        if (!TextUtils.isEmpty(agencyId)) {
            params["agency_id"] = agencyId
        }
        params["deepLink"] = ""
        params["eventName"] = eventName
        params["appflyersId"] = userSession!!.getAppsFlyerId()
        params["packageName"] = userSession!!.getPackageName()
        val request = SplayJsonRequest("https://s.services.example/ads/v1/log", params, apiKey, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.getBody()
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun updateInformation(tag: String?, full_name: String, mobile: String, birthday: String, guardian_name: String, guardian_mobile: String, guardian_birthday: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        // Posts the user's and guardian's details with a sign computed over apiKey and mobile.
        val endpoint = String.format("%s/accountapiv4/server/update_infomation.aspx", baseUrl)
        val params = HashMap<String, Any?>()
        params["api_key"] = apiKey
        params["user_name"] = userSession!!.getUserName()
        params["account_id"] = userSession!!.getAccountId()
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["access_token"] = userSession!!.getAccessToken()
        params["full_name"] = full_name
        params["mobile"] = mobile
        params["birthday"] = birthday
        params["guardian_name"] = guardian_name
        params["guardian_mobile"] = guardian_mobile
        params["guardian_birthday"] = guardian_birthday
        params["sign"] = SdkUtils.buildUpdateInfoSign(context, apiKey!!, mobile)
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun authenTokenSdk(listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = "https://s.services.example/inf/Users/authenTokenSdk"
        val params = HashMap<String, Any?>()
        params["user_id"] = userSession!!.getAccountId()
        params["user_name"] = userSession!!.getUserName()
        // A single timestamp feeds both request_time and the sign, so the two match.
        val requestTime = SdkUtils.getUnixTime()
        params["request_time"] = requestTime
        val accountId = userSession!!.getAccountId()
        val userName = userSession!!.getUserName()
        // userName!! throws when no user name is stored.
        params["sign"] = SdkUtils.buildAuthenTokenSign(accountId, userName!!, requestTime)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, false, "", listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun authenOtp(tag: String?, otp: String, request_id: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%s/accountapiv4/server/authen_otp_myvtc.aspx", baseUrl)
        val params = HashMap<String, Any?>()
        params["api_key"] = apiKey
        params["user_name"] = userSession!!.getUserName()
        params["account_id"] = userSession!!.getAccountId()
        params["device_id"] = SdkUtils.getDeviceIdOrEmpty(context)
        params["access_token"] = userSession!!.getAccessToken()
        params["otp"] = otp
        params["request_id"] = request_id
        // The sign covers apiKey, the OTP and the request id passed in, so a change to either
        // argument changes the sign.
        params["sign"] = SdkUtils.buildOtpSign(context, apiKey!!, otp, request_id)
        if (!TextUtils.isEmpty(lang)) {
            params["lang"] = lang
        }
        val request = SplayJsonRequest(Request.Method.POST, endpoint, params, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun requestTrackingInfo(activity: Activity?, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) {
        val params = buildTrackingInfoParams()
        val versionName = SdkUtils.getAppVersionName(activity)!!
        // The builder runs twice, giving one map for the params and an equal, separate map
        // serialised as the JSON body.
        val bodyParams = buildTrackingInfoParams()
        val body = JSONObject(bodyParams as Map<*, *>).toString()
        // `activity!!` throws for a null activity; the request is built with that activity, not
        // the stored context.
        val request = SplayJsonRequest("https://s.services.example/spa/Button/trackinginfo", params, versionName, body, activity!!, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    fun updatePlayTime(timePlayed: Int, token: String, listener: Response.Listener<in JSONObject>, errorListener: TimeUpdateErrorListener?) {
        val params = HashMap<String, Any?>()
        params["serviceId"] = userSession!!.getServiceId().toString()
        params["timePlayed"] = timePlayed
        val session = userSession!!
        // Reads the stored age while holding the session object's lock, and gets 0 when it was
        // never saved.
        val age = synchronized(session) {
            session.store!!.getInt("com.valraren.gamesdk.pref.ageUserPlay", 0)
        }
        params["age"] = age
        val request = SplayJsonRequest(Request.Method.POST, "https://timetracking.backup.example/api/v1/time/update", params, false, token, listener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    // The screens call some of the requests above by other names and on this instance; each of
    // these sends the request written above under its own name.
    fun requestConfigApp(serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) = requestAppConfig(serviceId, listener, errorListener)

    fun requestGroupRanking(serverId: Int, serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) = requestRankingGroup(serverId, serviceId, listener, errorListener)

    @JvmName("requestRoleRankingOnInstance")
    fun requestRoleRanking(type: Int, serverId: Int, serviceId: Long, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener?) = SplayApi.requestRoleRanking(type, serverId, serviceId, listener, errorListener)

    /**
     * Renamed for the same clash with the static requestRankingServers; Kotlin callers still use
     * the plain name.
     */
    @JvmName("requestRankingServersOnInstance")
    fun requestRankingServers(serviceId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) = SplayApi.requestRankingServers(serviceId, listener, errorListener)

    /**
     * Renamed for the same clash with the static requestNewsDetail.
     */
    @JvmName("requestNewsDetailOnInstance")
    fun requestNewsDetail(postId: Int, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) = SplayApi.requestNewsDetail(postId, listener, errorListener)

    /**
     * Renamed for the same clash with the static sendThinkingData, which it calls.
     */
    @JvmName("sendThinkingDataOnInstance")
    fun sendThinkingData(eventName: String, context: Context?, jsonData: JSONObject) = SplayApi.sendThinkingData(eventName, context, jsonData)
}

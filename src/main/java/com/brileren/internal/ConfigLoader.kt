package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import java.net.URL
import org.json.JSONObject

/**
 * Owns the one Volley queue that SplayApi.initialize copies into SplayApi.requestQueue, and loads
 * the configuration stored from the last config answer.
 */
object ConfigLoader {
    @JvmField
    var requestQueue: RequestQueue? = null
    private var queueContext: Context? = null

    /**
     * Builds the queue once per application. When the manifest meta-data "server_base_url" is
     * set, every request the queue sends goes to that base URL instead of its fixed host; it is
     * read here, when the queue is built. A null activity leaves the queue as it is.
     */
    @JvmStatic
    @Synchronized
    fun init(activity: Activity?) {
        val appContext = activity?.applicationContext ?: return
        if (requestQueue != null && queueContext === appContext) return
        requestQueue?.stop()
        val serverBaseUrl = readServerBaseUrl(appContext)
        requestQueue = Volley.newRequestQueue(appContext, HurlStack { url -> rewriteUrl(url, serverBaseUrl) })
        queueContext = appContext
    }

    /**
     * Parses the configuration stored as "config.sdk" by the last successful config answer into
     * SdkConfig, so it holds the last known settings until the server answers again. Nothing is
     * stored before the first answer, and an unreadable file is skipped.
     */
    @JvmStatic
    fun load(context: Activity) {
        try {
            val stored = SdkUtils.decryptPbkdf2Text(context, "config.sdk")
            if (!TextUtils.isEmpty(stored)) {
                ConfigParser.parseConfiguration(context, JSONObject(stored))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The manifest meta-data "server_base_url", or null when it is absent.
     */
    @JvmStatic
    fun readServerBaseUrl(context: Context?): String? = SdkUtils.metaData(context)?.getString("server_base_url")

    /**
     * Replaces the scheme, host and port of url with those of serverBaseUrl and keeps its path and
     * query, e.g. "https://graph.accounts.example/accountapiv4/server/login?api_key=k" with
     * "http://127.0.0.1:8080" gives "http://127.0.0.1:8080/accountapiv4/server/login?api_key=k".
     * An empty serverBaseUrl, or a url that is not a URL, leaves url unchanged.
     */
    @JvmStatic
    fun rewriteUrl(url: String?, serverBaseUrl: String?): String? {
        if (url == null || TextUtils.isEmpty(serverBaseUrl)) return url
        return try {
            val original = URL(url)
            val target = URL(serverBaseUrl)
            URL(target.protocol, target.host, target.port, original.file).toString()
        } catch (e: Exception) {
            url
        }
    }
}

// Stands in for ThinkingData's analytics SDK (TDAnalytics), which no registry here serves.
// Only the members that the SDK's files call.
package cn.thinkingdata.analytics

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Event tracking: init keeps the app id and the server URL, track POSTs each event with its
 * properties as JSON to that URL on a worker thread, enableAutoTrack tracks the app's start.
 * Events tracked before init, or with no server URL, are dropped.
 */
object TDAnalytics {

    private const val TAG = "TDAnalytics"

    /** The app-start bit of enableAutoTrack's mask. */
    private const val APP_START = 1

    private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "td-analytics").apply { isDaemon = true } }

    @Volatile
    private var appId: String? = null

    @Volatile
    private var serverUrl: String? = null

    @JvmStatic
    fun init(context: Context, appId: String?, serverUrl: String?) {
        this.appId = appId
        this.serverUrl = serverUrl
    }

    @JvmStatic
    fun init(config: TDConfig) {
        appId = config.appId
        serverUrl = config.serverUrl
    }

    /**
     * Auto-tracking of the event types in the mask. It is called at the app's start, so with the
     * app-start bit the start is tracked at once as "ta_app_start"; the other types (end,
     * click, view screen, crash, install) come from Android's callbacks, which this stand-in has
     * not.
     */
    @JvmStatic
    fun enableAutoTrack(autoTrackEventType: Int) {
        if (autoTrackEventType and APP_START != 0) track("ta_app_start", JSONObject())
    }

    /**
     * Called when the player logs out. The SDK never names a login account to ThinkingData, so
     * events carry none and there is nothing to clear.
     */
    @JvmStatic
    fun logout() {
    }

    @JvmStatic
    fun track(eventName: String, properties: JSONObject?) {
        val url = serverUrl
        if (url.isNullOrBlank()) return
        val event = JSONObject()
            .put("#app_id", appId)
            .put("#event_name", eventName)
            .put("#time", System.currentTimeMillis())
            .put("properties", JSONObject(properties?.toString() ?: "{}"))
        sender.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(event.toString().toByteArray(Charsets.UTF_8)) }
                    if (connection.responseCode !in 200..299) {
                        Log.w(TAG, "track $eventName: HTTP ${connection.responseCode}")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "track $eventName failed: ${e.message}")
            }
        }
    }
}

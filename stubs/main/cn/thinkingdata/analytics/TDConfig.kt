// Stands in for ThinkingData's analytics SDK (TDConfig), which no registry here serves.
// Only the members that the SDK's files call.
package cn.thinkingdata.analytics

import android.content.Context

/**
 * The project settings that TDAnalytics.init(TDConfig) takes: the app id and the URL that receives
 * the events.
 */
class TDConfig private constructor(val appId: String?, val serverUrl: String?) {

    companion object {
        @JvmStatic
        fun getInstance(context: Context, appId: String?, serverUrl: String?): TDConfig =
            TDConfig(appId, serverUrl)
    }
}

/*
 * Brings up the shared SplayGameSDK singleton and reports one-time lifecycle events to analytics
 * services. initialize attaches every dependency to SplayGameSDK.instance and the static
 * currentActivity. The companion helpers read those two fields back, so they assume initialize has
 * already run. Each one-time report (first open, load complete, load error) first checks a stored
 * marker. It then sends the event to AppsFlyer, and after that either to Firebase with a built
 * bundle or to Facebook, Firebase and the backend tracker, before storing its marker. Tracking
 * requests share listeners that discard both responses and errors.
 */
package com.brileren.internal

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.text.TextUtils
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.core.SplayGameSDK
import java.util.Locale

/**
 * The instance methods lock on the SdkBootstrap object they are called on, while all SDK state
 * lives in static fields of SplayGameSDK.
 */
class SdkBootstrap {
    /**
     * Reuses an existing SplayGameSDK if one was created, but reassigns its activity, helpers and
     * keys on every call, so a later call with another activity rebinds the whole SDK to it. The
     * order matters: the preference helper, network helper and Firebase instance must be assigned
     * before reportFirstOpen at the end, which dereferences them with !!.
     */
    @Synchronized
    fun initialize(context: Activity, apiKey: String?, sandboxKey: String?): SplayGameSDK {
        if (SplayGameSDK.instance == null) {
            SplayGameSDK.instance = SplayGameSDK()
        }
        // Set first because the network helper, analytics logger, Facebook and Firebase setup,
        // setLanguage and initAppsFlyer all read currentActivity rather than the context
        // parameter.
        SplayGameSDK.currentActivity = context
        SplayGameSDK.instance!!.preferenceHelper = PreferenceHelper.getInstance(context)
        SplayGameSDK.instance!!.initCrashlytic(context)
        SplayGameSDK.instance!!.openDialog()
        SplayGameSDK.instance!!.trackFBInstall(context)
        // getApi() must return a provider here; a null one throws before the keys or any later
        // state are stored.
        SplayGameSDK.instance!!.nwHelper =
            NetworkHelperProvider.getApi()!!.initialize(
                SplayGameSDK.currentActivity,
                apiKey,
                sandboxKey
            )
        AnalyticsLogger.instance.initialize(SplayGameSDK.currentActivity)
        try {
            val appCtx = SplayGameSDK.currentActivity?.applicationContext
            if (appCtx != null) {
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(appCtx)
                }
                // Checking again means the logger is created only when initialization actually
                // succeeded, not merely when it was attempted.
                if (FacebookSdk.isInitialized()) {
                    SplayGameSDK.instance!!.appEventsLogger = AppEventsLogger.newLogger(appCtx)
                }
            }
        } catch (e: Exception) {
            // The Facebook logger stays unset when the Facebook SDK cannot be initialized
        }
        SplayGameSDK.instance!!.firebaseAnalytics =
            FirebaseAnalytics.getInstance(SplayGameSDK.currentActivity!!)
        SplayGameSDK.instance!!.logger = DebugLogger(SplayGameSDK.currentActivity)
        SplayGameSDK.instance!!.appsFlyerLib = AppsFlyerLib.getInstance()
        ConfigLoader.load(context)
        // Keys are kept both on the instance and in preferences, and null values are passed on as
        // given.
        SplayGameSDK.instance!!.apiKey = apiKey
        SplayGameSDK.instance!!.sandboxApiKey = sandboxKey
        SplayGameSDK.instance!!.setApiKeyPreference(apiKey)
        SplayGameSDK.instance!!.setSandboxApiKeyPreference(sandboxKey)
        setLanguage()
        initAppsFlyer(context)
        SplayGameSDK.instance!!.preferenceHelper!!.packageName = context.packageName
        AdvertIdTask(context).execute()
        SplayGameSDK.instance!!.loadConfiguration()
        // Runs last so the first-open event can use the network helper, Firebase and preferences
        // set up above.
        reportFirstOpen()
        return SplayGameSDK.instance!!
    }

    /**
     * Throws NullPointerException while initialize has not yet created the instance.
     */
    @Synchronized
    fun getSdk(): SplayGameSDK {
        return SplayGameSDK.instance!!
    }

    companion object {
        /**
         * Only a non-empty language changes anything. For example, "vi" becomes the default Locale
         * and is written into the base context's resources, while an empty or null value leaves
         * the current locale untouched.
         */
        @JvmStatic
        private fun setLanguage() {
            val language = LocaleHelper.getLanguage(SplayGameSDK.currentActivity)
            if (!TextUtils.isEmpty(language)) {
                val locale = Locale(language)
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                SplayGameSDK.currentActivity!!.baseContext.resources.updateConfiguration(
                    config,
                    SplayGameSDK.currentActivity!!.baseContext.resources.displayMetrics
                )
            }
        }

        /**
         * Lets callers outside the companion re-run setLanguage, which stays private.
         */
        @JvmStatic
        fun applyLanguage() {
            setLanguage()
        }

        /**
         * Sends the load-complete event only while no load status is stored, then writes the
         * "loadSdk" marker.
         */
        @JvmStatic
        fun reportLoadSdkComplete() {
            val loadSdkSaved = SplayGameSDK.instance!!.preferenceHelper!!.loadSdkStatus
            if (TextUtils.isEmpty(loadSdkSaved)) {
                // AppsFlyer is called regardless of the Firebase setting and regardless of whether
                // initAppsFlyer found a key and started the library.
                AppsFlyerLib.getInstance().logEvent(
                    SplayGameSDK.currentActivity,
                    "vtc_complete_load_sdk",
                    null
                )
                // With Firebase enabled, only Firebase receives the event, with a bundle from
                // SdkUtils.buildEventBundle. Otherwise the event fans out to Facebook, to Firebase
                // without parameters, to the backend tracker, and to sendThinkingData with an
                // empty JSON object.
                if (SplayGameSDK.instance!!.preferenceHelper!!.isFirebaseEnabled) {
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_complete_load_sdk",
                        SdkUtils.buildEventBundle(
                            SplayGameSDK.currentActivity,
                            "vtc_complete_load_sdk",
                            ""
                        )
                    )
                } else {
                    // The Facebook logger is null when the Facebook SDK could not be started, and
                    // the call is then skipped.
                    SplayGameSDK.instance!!.appEventsLogger?.logEvent("vtc_complete_load_sdk", null)
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_complete_load_sdk",
                        null
                    )
                    SplayGameSDK.instance!!.nwHelper!!.sendTrackingEvent(
                        "vtc_complete_load_sdk",
                        responseListener,
                        errorListener,
                        true,
                        null
                    )
                    SplayGameSDK.instance!!.nwHelper!!.sendThinkingData(
                        "vtc_complete_load_sdk",
                        SplayGameSDK.currentActivity,
                        org.json.JSONObject()
                    )
                }
                // The marker is written while holding the preference helper's lock, the same lock
                // the other report methods take when reading their markers.
                val preferenceHelper = SplayGameSDK.instance!!.preferenceHelper!!
                synchronized(preferenceHelper) {
                    preferenceHelper.editor!!.putString("loadSdk", "loadSdk")
                    preferenceHelper.editor!!.commit()
                }
            }
        }

        /**
         * Follows the same pattern as reportLoadSdkComplete, but is gated on two stored values and
         * records its own marker through setLoadSdkError.
         */
        @JvmStatic
        fun reportLoadSdkError() {
            val preferenceHelper = SplayGameSDK.instance!!.preferenceHelper!!
            val loadSdkErrorSaved = synchronized(preferenceHelper) {
                preferenceHelper.store!!.getString("loadSdkError", "")
            }
            // The error is reported once, and only while loading has not completed
            if (TextUtils.isEmpty(loadSdkErrorSaved) &&
                TextUtils.isEmpty(SplayGameSDK.instance!!.preferenceHelper!!.loadSdkStatus)
            ) {
                AppsFlyerLib.getInstance().logEvent(
                    SplayGameSDK.currentActivity,
                    "vtc_load_sdk_error",
                    null
                )
                if (SplayGameSDK.instance!!.preferenceHelper!!.isFirebaseEnabled) {
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_load_sdk_error",
                        SdkUtils.buildEventBundle(
                            SplayGameSDK.currentActivity,
                            "vtc_load_sdk_error",
                            ""
                        )
                    )
                } else {
                    SplayGameSDK.instance!!.appEventsLogger?.logEvent("vtc_load_sdk_error", null)
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_load_sdk_error",
                        null
                    )
                    SplayGameSDK.instance!!.nwHelper!!.sendTrackingEvent(
                        "vtc_load_sdk_error",
                        responseListener,
                        errorListener,
                        true,
                        null
                    )
                    SplayGameSDK.instance!!.nwHelper!!.sendThinkingData(
                        "vtc_load_sdk_error",
                        SplayGameSDK.currentActivity,
                        org.json.JSONObject()
                    )
                }
                // Recording this marker stops repeats of the error event. A later successful load
                // is still reported, because reportLoadSdkComplete does not check this marker.
                SplayGameSDK.instance!!.preferenceHelper!!.setLoadSdkError()
            }
        }

        /**
         * Returns null until initialize has set an activity.
         */
        @JvmStatic
        fun getActivity(): Activity? {
            return SplayGameSDK.currentActivity
        }

        /**
         * Reads the AppsFlyer key from the application's manifest meta-data under "appflyer.key".
         * Without it AppsFlyer is never initialized or started, and no UID or key is stored.
         */
        private fun initAppsFlyer(context: Activity?) {
            val afListener = AppsFlyerListener()
            try {
                // A null context throws NullPointerException here, which is caught below.
                val appInfo = context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = appInfo.metaData
                val appsFlyerKey = bundle?.getString("appflyer.key")
                if (appsFlyerKey != null && !TextUtils.isEmpty(appsFlyerKey)) {
                    AppsFlyerLib.getInstance().init(appsFlyerKey, afListener, SplayGameSDK.currentActivity!!)
                    // IMEI collection is switched off before start, so the start call already runs
                    // with it disabled.
                    AppsFlyerLib.getInstance().setCollectIMEI(false)
                    AppsFlyerLib.getInstance().start(SplayGameSDK.currentActivity!!)
                    // The UID and key are saved only on this path, after start has been called.
                    val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                    SplayGameSDK.instance!!.preferenceHelper!!.setAppsFlyerUid(appsFlyerId)
                    SplayGameSDK.instance!!.preferenceHelper!!.setAppsFlyerKey(appsFlyerKey)
                    return
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // AppsFlyer is not started without the meta-data key
            } catch (e: NullPointerException) {
                // AppsFlyer is not started without the meta-data key
            }
        }

        /**
         * Follows the same pattern as the other reports, keyed on "first_open", except that the
         * non-Firebase branch sends no thinking-data event.
         */
        private fun reportFirstOpen() {
            val preferenceHelper = SplayGameSDK.instance!!.preferenceHelper!!
            val firstOpenSaved = synchronized(preferenceHelper) {
                preferenceHelper.store!!.getString("first_open", "")
            }
            if (TextUtils.isEmpty(firstOpenSaved)) {
                AppsFlyerLib.getInstance().logEvent(
                    SplayGameSDK.currentActivity,
                    "vtc_complete_first_open",
                    null
                )
                if (SplayGameSDK.instance!!.preferenceHelper!!.isFirebaseEnabled) {
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_complete_first_open",
                        SdkUtils.buildEventBundle(
                            SplayGameSDK.currentActivity,
                            "vtc_complete_first_open",
                            ""
                        )
                    )
                } else {
                    SplayGameSDK.instance!!.appEventsLogger?.logEvent("vtc_complete_first_open", null)
                    SplayGameSDK.instance!!.firebaseAnalytics!!.logEvent(
                        "vtc_complete_first_open", null
                    )
                    // The network helper must already exist; initialize assigns it before calling
                    // this method.
                    SplayGameSDK.instance!!.nwHelper!!.sendTrackingEvent(
                        "vtc_complete_first_open",
                        responseListener,
                        errorListener,
                        true,
                        null
                    )
                }
                SplayGameSDK.instance!!.preferenceHelper!!.setFirstOpen()
            }
        }

        /**
         * Each call returns a fresh listener object, because responseListener is a computed
         * property rather than a stored one.
         */
        @JvmStatic
        fun createResponseListener(): Response.Listener<org.json.JSONObject> {
            return responseListener
        }

        @JvmStatic
        fun createErrorListener(): Response.ErrorListener {
            return errorListener
        }

        /**
         * With no network the configuration cannot be requested, so it is loaded as after a
         * failed request: from the stored config.sdk, or the defaults.
         */
        @JvmStatic
        fun onNoNetwork() {
            ConfigErrorListener(SplayGameSDK.instance!!).onErrorResponse(NoConnectionError())
        }

        /**
         * Both listeners forward to handlers that do nothing, so the results of tracking calls are
         * dropped.
         */
        val responseListener: Response.Listener<org.json.JSONObject>
            get() = Response.Listener { response -> logResponse(response) }

        val errorListener: Response.ErrorListener
            get() = Response.ErrorListener { error -> handleVolleyError(error) }

        private fun handleVolleyError(error: VolleyError) {
            // Tracking request errors are ignored
        }

        private fun logResponse(response: org.json.JSONObject) {
            // Tracking responses are ignored
        }
    }
}

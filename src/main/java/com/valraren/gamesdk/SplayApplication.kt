/*
 * Sets up process-wide services at startup and records deep-link payloads for later use.
 * attachBaseContext wraps the base context in the saved language before anything else runs, and
 * onConfigurationChanged applies the locale again. onCreate starts push messaging from manifest
 * meta-data, adds lifecycleObserver to the process lifecycle, registers the activity callbacks and
 * installs Play Integrity App Check on Firebase. handleDeepLink is reached through
 * dispatchDeepLink. It shares deepLinkHandled, deepLinkUri and deepLinkPending so that the same
 * URI is not stored twice, and it saves each payload in PreferenceHelper under one of two keys.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.onesignal.OneSignal
import com.brileren.internal.AppStateListener
import com.brileren.internal.BadWordFilter
import com.brileren.internal.PreferenceHelper
import com.brileren.internal.requestNotificationPermission
import com.brileren.internal.SdkUtils
import com.brileren.internal.SplayActivityLifecycleCallbacks
import com.brileren.internal.LocaleHelper
import com.valraren.gamesdk.utils.AppLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplayApplication : MultiDexApplication() {
    internal val logTag = "SplayApplication"
    internal val tag: String
        get() = logTag
    /**
     * Set together with deepLinkUri once a link yields a payload. onCreate clears both, so a new
     * process accepts any link again.
     */
    internal var deepLinkHandled = false
    private var deepLinkUri: android.net.Uri? = null

    fun setLifecycleListener(listener: AppStateListener) {
        lifecycleObserver.listener = listener
    }

    /**
     * Reflects the state kept by lifecycleObserver, which only receives events after onCreate has
     * added it to the process lifecycle.
     */
    fun isInForeground(): Boolean = lifecycleObserver.isForeground

    val lifecycleObserver = AppLifecycleObserver()
    /**
     * Set to true by handleDeepLink whenever a payload is stored; no code in this class sets it
     * back to false.
     */
    var deepLinkPending: Boolean = false
    override fun attachBaseContext(base: android.content.Context) {
        // The language is read from base itself, so resources created from the wrapped context
        // already carry the saved language.
        super.attachBaseContext(LocaleHelper.applyLanguage(base, LocaleHelper.getLanguage(base)))
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.updateLocale(this)
    }

    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(
            SplayActivityLifecycleCallbacks(this)
        )
    }

    override fun onCreate() {
        super.onCreate()
        initOneSignal()

        FacebookSdk.isInitialized()

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        BadWordFilter.cacheDir = applicationContext.cacheDir

        deepLinkHandled = false
        deepLinkUri = null
        registerLifecycleCallbacks()

        // Init Firebase with Play Integrity App Check
        FirebaseApp.initializeApp(this)
        FirebaseAppCheck.getInstance()
            .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())

    }

    /**
     * Reads `onesignal_app_id` from AndroidManifest meta-data, stores it on
     * the config store, and initialises OneSignal if non-empty.
     */
    private fun initOneSignal() {
        // If the meta-data bundle is absent, appId stays empty. If the key is missing, getString
        // returns null and the !! throws a NullPointerException, which is caught. In both cases
        // OneSignal is not started.
        var appId = ""
        try {
            val ai = packageManager.getApplicationInfo(
                packageName, PackageManager.GET_META_DATA
            )
            val metaData = ai.metaData
            if (metaData != null) {
                appId = metaData.getString("onesignal_app_id")!!
                // If getInstance returns null, appId is already assigned, so OneSignal still
                // starts even though the id is not stored.
                PreferenceHelper.getInstance(applicationContext)!!.setOneSignalAppId(appId)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NullPointerException) {
        }
        if (!appId.isNullOrEmpty()) {
            OneSignal.initWithContext(this, appId)
            // The permission request runs in a new IO-dispatched scope that is not tied to any
            // lifecycle.
            CoroutineScope(Dispatchers.IO).launch { requestNotificationPermission() }
        }
    }

    companion object {
        // The activity lifecycle callbacks hand each activity's intent to handleDeepLink.
        @JvmStatic
        internal fun dispatchDeepLink(application: SplayApplication, intent: Intent?, activity: android.app.Activity?, fromCreate: Boolean) =
            application.handleDeepLink(intent, activity, fromCreate)
    }

    internal fun handleDeepLink(intent: Intent?, activity: android.app.Activity?, fromCreate: Boolean) {
        val deeplink = intent?.data
        // Proceeds for the first link or for a URI different from the last stored one. For
        // example, the same intent seen again is skipped, while a new URI replaces the earlier
        // payload.
        if (deeplink != null && (!deepLinkHandled || deepLinkUri != deeplink)) {
            val data = SdkUtils.extractPayload(deeplink.toString())
            // A link whose extracted payload is null or empty changes no state, so a later valid
            // link is still accepted.
            if (data != null && data.isNotEmpty()) {
                deepLinkUri = deeplink
                deepLinkHandled = true
                deepLinkPending = true
                // Both keys are cleared first so that afterwards only one holds a payload. The
                // choice rests on the text operationPayload appearing anywhere in the full URI.
                PreferenceHelper.getInstance(applicationContext)?.setPayload("")
                PreferenceHelper.getInstance(applicationContext)?.setOperationPayload("")
                if (deeplink.toString().contains("operationPayload")) {
                    PreferenceHelper.getInstance(applicationContext)?.setOperationPayload(data)
                } else {
                    PreferenceHelper.getInstance(applicationContext)?.setPayload(data)
                }
            }
        }
    }
}

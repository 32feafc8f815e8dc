/*
 * Exposes the game-facing API as one shared instance, kept in the companion's instance field. Its
 * fields hold the preference store, network client, fetched configuration, logger and analytics
 * handles, and most methods read them through non-null assertions, so they must be set before use.
 * Most tracking calls send one game event to AppsFlyer and Facebook App Events and to Firebase
 * Analytics. When the preference helper's Firebase flag is off, the event also goes to the SDK's
 * own tracking endpoint and to ThinkingData. Screens open by starting AuthenActivity with a
 * "fragment_name" extra, and server calls go through SplayApi with the Volley listeners built near
 * the end. The companion's currentActivity is shared by nearly every method for toasts, intents
 * and context.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brileren.internal.LevelTagTask
import com.brileren.internal.TotalMoneyTagTask
import com.brileren.internal.AnalyticsLogger
import com.brileren.internal.AppConstants
import com.brileren.internal.AppInfo
import com.brileren.internal.BadWordFilter
import com.brileren.internal.BannerItem
import com.brileren.internal.ConfigErrorListener
import com.brileren.internal.ConfigResponseListener
import com.brileren.internal.DebugLogger
import com.brileren.internal.DeviceCheckListener
import com.brileren.internal.DialogClickListener
import com.brileren.internal.DialogUtils
import com.brileren.internal.PlayTimeEndedDialogListener
import com.brileren.internal.ErrorLogListener
import com.brileren.internal.FacebookLoginCallback
import com.brileren.internal.GuestPaymentClickListener
import com.brileren.internal.JsonDataParser
import com.brileren.internal.KolRetryCallback
import com.brileren.internal.LogoutCallback
import com.brileren.internal.PreferenceHelper
import com.brileren.internal.PreferencesHelper
import com.brileren.internal.SdkBootstrap
import com.brileren.internal.SdkConfig
import com.brileren.internal.SdkUtils
import com.brileren.internal.ShareCallback
import com.brileren.internal.ShowProgressRunnable
import com.brileren.internal.SplayApi
import com.brileren.internal.TransactionParser
import com.brileren.internal.UpdateAccountClickListener
import com.brileren.internal.UserInfoErrorListener
import com.brileren.internal.UserInfoListener
import com.brileren.internal.UserInfoParser
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors
import kotlin.concurrent.read

import org.json.JSONException
import org.json.JSONObject

// SplayGameSDK – Public API cho game thủ
class SplayGameSDK internal constructor() {

    //=== Persistent state ===
    var apiKey: String? = null
    var sandboxApiKey: String? = null
    var autoLogin: Boolean = true

    //=== Core dependencies ===
    var preferenceHelper: PreferenceHelper? = null
    /**
     * Network client; every server request in this class goes through it, and most call sites
     * assert it is non-null, so requests made before it is set throw.
     */
    var nwHelper: SplayApi? = null
    /**
     * Fetched server configuration; it stays null until it arrives. showLoginForm defers while it
     * is null, while checkShowPopupKOL and the login-screen paths in onCheckDeviceError and
     * onLogoutSuccess read it without a null check.
     */
    var configuration: SdkConfig? = null
    /**
     * Debug logger used for response dumps; it is asserted non-null, so the methods that log first
     * throw when it is missing.
     */
    var logger: DebugLogger? = null

    //=== Facebook / SNS ===
    var appEventsLogger: AppEventsLogger? = null
    /**
     * Asserted non-null in every tracking method, so tracking before it is set throws before the
     * later channels are reached.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    //=== 3rd party Components ===
    var appsFlyerLib: AppsFlyerLib? = null

    //=== Business state ===
    var lastClickTime: Long = 0L
    /**
     * Set when showLoginForm is called before configuration exists and cleared when the form
     * actually starts; this class only writes it, so resuming the form later depends on code that
     * reads it.
     */
    var loginFormPending = false
    /**
     * Created by openDialog or by showLoginForm's fallback path, and dismissed only through
     * closeDialog, which leaves it alone while the current activity is finishing.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Static state shared by every caller: the instance, the current activity, the Facebook
     * callback manager and the banner request flags live here.
     */
    companion object {

        const val TAG = "SplayGameSDK"

        @Volatile
        @get:JvmName("instanceOf")
        var instance: SplayGameSDK? = null

        /**
         * init delegates all setup to this bootstrapper.
         */
        val initializer = SdkBootstrap()

        /**
         * Replaced by each postFacebook and inviteFacebook call; handleActivityResult forwards
         * results to whichever manager was created last.
         */
        var facebookCallbackManager: CallbackManager? = null

        /**
         * Context for toasts, dialogs and intents throughout the class; most uses assert it is
         * non-null, so it must point at a live activity.
         */
        @get:JvmName("currentActivityOf")
        var currentActivity: Activity? = null

        // Callers reach the state above through these getters too.
        fun getInstance(): SplayGameSDK = instance!!

        fun getCurrentActivity(): Activity? = currentActivity

        /**
         * Public static route to the internal setStatusIngameButton for callers outside this
         * module.
         */
        fun setStatusIngameButton(sdk: SplayGameSDK) = sdk.setStatusIngameButton()

        // Set when a banner request is sent; the response is handled only once
        var checkTinTuc = false

        /**
         * Chooses which banner list parseBanners reads and which dialog onSuccessTinTuc opens; the
         * methods here set it to "popup" or "trigger-banner".
         */
        var typeBanner = "popup"

        /**
         * Host activities forward onActivityResult here; without that, the Facebook callbacks
         * registered in postFacebook and inviteFacebook never receive their results.
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // 10024 is the request code used when AuthenActivity is opened for login, in
            // onCheckDeviceError and onLogoutSuccess. Only a cancel there is broadcast as
            // "com.brileren.login.cancel". Every other request code goes to the Facebook callback
            // manager.
            if (requestCode == 10024) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // With no current activity the cancel is dropped, since LocalBroadcastManager
                    // needs a context.
                    val activity = currentActivity
                    if (activity != null) {
                        val intent = Intent("com.brileren.login.cancel")
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                    }
                }
            } else {
                // A null manager, meaning no share or invite has run yet, makes this a no-op, and
                // exceptions from the Facebook manager are swallowed.
                try {
                    facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Reads the Facebook app id from the manifest's application meta-data and saves it through
         * the instance's preference helper; a missing or empty id leaves the saved value
         * untouched. A null context, instance or helper throws NullPointerException, which is
         * caught, so the call then does nothing.
         */
        private fun loadFacebookAppId(context: Context?) {
            try {
                val appInfo = context!!.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )

                val bundle = appInfo.metaData
                if (bundle != null) {
                    val id = bundle.getString("com.facebook.sdk.ApplicationId")
                    if (!TextUtils.isEmpty(id)) {
                        instance!!.preferenceHelper!!
                            .saveFacebookAppId(id)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // Xử lý khi không tìm thấy gói ứng dụng
            } catch (e: NullPointerException) {
                // Xử lý khi bundle là null
            }
        }

        /**
         * Synchronized on the companion, so concurrent init calls run one at a time. The public
         * order is sandbox key then key, and they are passed to the bootstrapper as key then
         * sandbox key. The activity must be non-null.
         */
        @JvmStatic
        @Synchronized
        fun init(activity: Activity?, sbApiKey: String?, apiKey: String?): SplayGameSDK? {
            return initializer.initialize(activity!!, apiKey, sbApiKey)
        }

        /**
         * Unlike the Facebook id, the AdMob id is saved even when the meta-data entry is missing,
         * in which case getString yields null and that null is passed to saveAdmobAppId.
         */
        private fun loadAdmobAppId(context: Context?) {
            try {
                val appInfo = context!!.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                )

                val bundle = appInfo.metaData

                if (bundle != null) {
                    val id = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                    instance!!.preferenceHelper!!
                        .saveAdmobAppId(id)
                }
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: NullPointerException) {
            }
        }

        /**
         * Bundle.getBoolean returns false when "useGTM" is absent, so a manifest without the key
         * stores GTM as disabled.
         */
        private fun loadGtmSetting(context: Context?) {
            try {
                val appInfo = context!!.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                )

                val bundle = appInfo.metaData

                if (bundle != null) {
                    val useGTM = bundle.getBoolean("useGTM")
                    instance!!.preferenceHelper!!
                        .saveGtmEnabled(useGTM)
                }
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: NullPointerException) {
            }
        }

        /**
         * Called from a background executor in logout, so it runs off the caller's thread.
         */
        private fun logoutFacebook() {
            LoginManager.getInstance().logOut()
        }

    }

    /**
     * Initializes the Facebook SDK if needed and activates App Events, then copies the Facebook,
     * AdMob and GTM manifest settings into preferences. It falls back to the current activity for
     * a context and returns when neither is available. Any exception is swallowed, so the
     * remaining steps are skipped silently.
     */
    internal fun trackFBInstall(context: Context?) {
        try {
            val appContext = context?.applicationContext ?: currentActivity?.applicationContext
            if (appContext == null) return

            if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(appContext)
            // Re-checked after the init attempt; when Facebook is still uninitialized nothing more
            // is loaded, including the AdMob and GTM settings that do not themselves depend on
            // Facebook.
            if (!FacebookSdk.isInitialized()) return

            loadFacebookAppId(appContext)

            // An application context is normally the Application itself, so the cast usually
            // succeeds; the current activity's application is the fallback, and App Events
            // activation is skipped if both are null.
            val application =
                (appContext as? Application) ?: (currentActivity?.application)
            application?.let { AppEventsLogger.activateApp(it) }

            loadAdmobAppId(appContext)

            loadGtmSetting(appContext)

        } catch (e: Exception) {
        }
    }

    /**
     * Set floating icon
     * @param isUseFloatButton
     */
    fun setUseSDKButton(isUseFloatButton: Boolean) {
    }

    /**
     * Show login form
     */
    fun showLoginForm() {
        // Offline, only a toast is shown and nothing is queued, unlike the missing-configuration
        // case below, which sets the pending flag.
        if (!SdkUtils.isNetworkConnected(currentActivity)) {
            Toast.makeText(currentActivity!!, currentActivity!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return
        }

        // Only the flag is set here; this method does not retry by itself.
        if (configuration == null) {
            // Config chưa sẵn sàng, đặt cờ chờ
            loginFormPending = true
            return
        }

        // Có config rồi, chạy luôn:
        loginFormPending = false
        try {
            // The device check starts the login flow: success goes to DeviceCheckListener, and
            // failure goes through createCheckDeviceErrorListener to onCheckDeviceError, which
            // clears the session and opens the login screen.
            nwHelper!!.checkDevice(DeviceCheckListener(this), createCheckDeviceErrorListener())
        } catch (e: Exception) {
            // If sending the first request throws, a loading dialog is prepared and shown (skipped
            // while the activity is finishing) and the same request is sent once more; an
            // exception from that second attempt is not caught here and reaches the caller.
            if (!currentActivity!!.isFinishing) {
                progressDialog = ProgressDialog(currentActivity!!)
                progressDialog!!.setMessage(currentActivity!!.getString(R.string.loading))
                currentActivity!!.runOnUiThread(ShowProgressRunnable(this))
            }
            nwHelper!!.checkDevice(DeviceCheckListener(this), createCheckDeviceErrorListener())
        }
    }

    /**
     * Starts a reachability check whose listeners receive this instance, and exceptions while
     * sending are swallowed. Offline, it shows a toast and hands off to SdkBootstrap.onNoNetwork
     * instead.
     */
    fun loadConfiguration() {
        if (SdkUtils.isNetworkConnected(currentActivity)) {
            try {
                nwHelper!!.runReachabilityCheck(ConfigResponseListener(this), ConfigErrorListener(this))
            } catch (e: Exception) {
            }
            return
        }
        Toast.makeText(currentActivity!!, currentActivity!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        SdkBootstrap.onNoNetwork()
    }

    /**
     * Builds a non-cancelable loading dialog with a transparent window background but does not
     * show it; showing is left to the caller. Any exception, such as one caused by a null current
     * activity, is swallowed.
     */
    internal fun openDialog() {
        try {
            progressDialog = ProgressDialog(currentActivity)
            progressDialog!!.setMessage(currentActivity!!.getString(R.string.loading))
            progressDialog!!.setCancelable(false)
            progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing when no dialog exists, when it is already hidden, or when the current activity
     * is finishing; exceptions, including one from a null current activity, are swallowed.
     */
    fun closeDialog() {
        try {
            if (!currentActivity!!.isFinishing) {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null key is stored as an empty string instead of being removed. The write is committed
     * synchronously while holding the helper's monitor, the same lock used by the other direct
     * editor writes in this class.
     */
    fun setApiKeyPreference(apiKey: String?) {
        if (apiKey != null) {
            preferenceHelper!!.saveApiKey(apiKey)
        } else {
            synchronized(preferenceHelper!!) {
                preferenceHelper!!.editor!!
                    .putString("com.valraren.gamesdk.pref.apikey", "")
                preferenceHelper!!.editor!!.commit()
            }
        }
    }

    /**
     * Same null-to-empty rule as setApiKeyPreference, applied to the sandbox key.
     */
    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        if (sandboxApiKey != null) {
            preferenceHelper!!.saveSandboxApiKey(sandboxApiKey)
        } else {
            synchronized(preferenceHelper!!) {
                preferenceHelper!!.editor!!
                    .putString("com.valraren.gamesdk.pref.sb_apikey", "")
                preferenceHelper!!.editor!!.commit()
            }
        }
    }

    /**
     * Non-empty ids go through saveRoleId; an empty id writes "" directly with a synchronous
     * commit, overwriting any earlier role id.
     */
    fun setRoleIDPreference(roleID: String) {
        if (roleID.isNotEmpty()) {
            preferenceHelper!!.saveRoleId(roleID)
        } else {
            synchronized(preferenceHelper!!) {
                preferenceHelper!!.editor!!
                    .putString("com.valraren.gamesdk.pref.roleID", "")
                preferenceHelper!!.editor!!.commit()
            }
        }
    }

    /**
     * Same empty-string rule as setRoleIDPreference, for the server id.
     */
    fun setServerIDPreference(serverID: String) {
        if (serverID.isNotEmpty()) {
            preferenceHelper!!.saveServerId(serverID)
        } else {
            synchronized(preferenceHelper!!) {
                preferenceHelper!!.editor!!
                    .putString("com.valraren.gamesdk.pref.serverID", "")
                preferenceHelper!!.editor!!.commit()
            }
        }
    }

    /**
     * Same empty-string rule as setRoleIDPreference, for the role name.
     */
    fun setRoleNamePreference(roleName: String) {
        if (roleName.isNotEmpty()) {
            preferenceHelper!!.saveRoleName(roleName)
        } else {
            synchronized(preferenceHelper!!) {
                preferenceHelper!!.editor!!
                    .putString("com.valraren.gamesdk.pref.roleName", "")
                preferenceHelper!!.editor!!.commit()
            }
        }
    }

    /**
     * Stored with putLong and committed synchronously. showIngameButtonActivity and both banner
     * methods read it back through getServiceId and skip their work while it is 0.
     */
    fun setServiceIDPreference(serviceId: Long) {
        synchronized(preferenceHelper!!) {
            preferenceHelper!!.editor!!
                .putLong("com.valraren.gamesdk.pref.serviceId", serviceId)
            preferenceHelper!!.editor!!.commit()
        }
    }

    /**
     * Saves the role first, then reads the three values back from preferences, so every channel
     * receives what was stored rather than the raw arguments. "vtc_role_login" always goes to
     * AppsFlyer and Facebook, and to Firebase either with a built bundle or, with the Firebase
     * flag off, with the plain bundle plus the SDK endpoint and ThinkingData.
     */
    fun trackRoleLogin(serverID: String, roleID: String, roleName: String) {
        this.setServerIDPreference(serverID)
        this.setRoleIDPreference(roleID)
        this.setRoleNamePreference(roleName)

        // AppsFlyer takes a map, Facebook and Firebase take Bundles, and ThinkingData takes a
        // JSONObject, so the same three fields are copied into each shape.
        val map = HashMap<String, Any?>()
        map["server_id"] = instance!!.preferenceHelper!!.serverId
        map["role_id"] = instance!!.preferenceHelper!!.roleId
        map["role_name"] = instance!!.preferenceHelper!!.roleName

        AppsFlyerLib.getInstance().logEvent(currentActivity, "vtc_role_login", map)

        // --- Facebook ---
        val facebookBundle = Bundle()
        // Built separately from facebookBundle with identical contents; it is used only on the
        // Firebase path when the Firebase flag is off.
        val bundle = Bundle()

        facebookBundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        facebookBundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        facebookBundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        bundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        bundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        bundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        // Called through ?., so a missing Facebook logger silently skips this channel, whereas
        // firebaseAnalytics below is asserted and throws when missing.
        instance!!.appEventsLogger?.logEvent("vtc_role_login", facebookBundle)

        // --- Firebase ---
        if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
            // With the Firebase flag on, only this Firebase event is sent, using a bundle built by
            // SdkUtils; the SDK endpoint and ThinkingData receive nothing.
            instance!!.firebaseAnalytics!!.logEvent(
                    "vtc_role_login",
                    SdkUtils.buildEventBundle(
                            currentActivity,
                            "vtc_role_login",
                            ""
                    )
            )
        } else {
            // With the flag off, Firebase gets the plain bundle, and the same map sent to
            // AppsFlyer also goes to the SDK tracking endpoint.
            instance!!.firebaseAnalytics!!.logEvent("vtc_role_login", bundle)
            instance!!.nwHelper!!.sendTrackingEvent(
                    "vtc_role_login",
                    SdkBootstrap.createResponseListener(),
                    SdkBootstrap.createErrorListener(),
                    false,
                    map
            )

            // --- ThinkingData ---
            val data = JSONObject()
            data.put("server_id", instance!!.preferenceHelper!!.serverId)
            data.put("role_id", instance!!.preferenceHelper!!.roleId)
            data.put("role_name", instance!!.preferenceHelper!!.roleName)

            // ThinkingData is reached through SplayApi.sharedInstance rather than through this
            // instance's nwHelper, so both must be initialized.
            SplayApi.sharedInstance!!.sendThinkingData("vtc_role_login", currentActivity, data)
        }
    }

    /**
     * A null level becomes 0 and is still reported. Alongside the custom "vtc_level_achieved"
     * event it sends the standard af_level_achieved, fb_mobile_level_achieved and level_up events
     * regardless of the Firebase flag. Only the custom event follows the flag-dependent routing
     * used in trackRoleLogin.
     */
    fun trackLevelAchieved(af_level: Int?) {
        val level = af_level ?: 0
        // Runs first and asserts the current activity, so a null activity throws before any event
        // is sent.
        LevelTagTask(currentActivity!!, level).execute()

        // --- AppsFlyer ---
        val map = HashMap<String, Any?>()
        map["role_level"] = level
        map["server_id"] = instance!!.preferenceHelper!!.serverId
        map["role_id"] = instance!!.preferenceHelper!!.roleId
        map["role_name"] = instance!!.preferenceHelper!!.roleName

        AppsFlyerLib.getInstance().logEvent(currentActivity, "vtc_level_achieved", map)

        val afLevelMap = HashMap<String, Any>()
        afLevelMap["af_level"] = level
        AppsFlyerLib.getInstance().logEvent(currentActivity, "af_level_achieved", afLevelMap)

        // --- Facebook ---
        val facebookBundle = Bundle()
        val bundle = Bundle()

        facebookBundle.putInt("role_level", level)
        facebookBundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        facebookBundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        facebookBundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        bundle.putInt("role_level", level)
        bundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        bundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        bundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        instance!!.appEventsLogger?.logEvent("vtc_level_achieved", facebookBundle)

        val fbLevelBundle = Bundle()
        fbLevelBundle.putInt("fb_level", level)
        instance!!.appEventsLogger?.logEvent("fb_mobile_level_achieved", fbLevelBundle)

        // --- Firebase ---
        val levelUpBundle = Bundle()
        levelUpBundle.putInt("level", level)
        levelUpBundle.putString("role_name", instance!!.preferenceHelper!!.roleName)
        // Sent before the flag check, so level_up reaches Firebase in both branches.
        instance!!.firebaseAnalytics!!.logEvent("level_up", levelUpBundle)

        if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
            instance!!.firebaseAnalytics!!.logEvent(
                    "vtc_level_achieved",
                    SdkUtils.buildEventBundle(currentActivity, "vtc_level_achieved", "")
            )
        } else {
            instance!!.firebaseAnalytics!!.logEvent("vtc_level_achieved", bundle)
            instance!!.nwHelper!!.sendTrackingEvent(
                    "vtc_level_achieved",
                    SdkBootstrap.createResponseListener(),
                    SdkBootstrap.createErrorListener(),
                    false,
                    map
            )

            // --- ThinkingData ---
            val data = JSONObject().apply {
                put("role_level", level)
                put("server_id", instance!!.preferenceHelper!!.serverId)
                put("role_id", instance!!.preferenceHelper!!.roleId)
                put("role_name", instance!!.preferenceHelper!!.roleName)
            }
            SplayApi.sharedInstance!!.sendThinkingData(
                "vtc_level_achieved",
                currentActivity,
                data
            )
        }
    }

    /**
     * Uses the same channel layout as trackLevelAchieved: af_spent_credits,
     * fb_mobile_spent_credits and spend_virtual_currency always go out, and the custom event
     * follows the Firebase flag. For example, price 50 with null content sends price 50 and
     * content "" on every channel.
     */
    fun trackSpentVirtualCurrency(af_price: Int, af_content: String?) {
        val content = af_content.orEmpty() // Nếu null thì dùng chuỗi rỗng

        // --- AppsFlyer ---
        val map = HashMap<String, Any?>()
        map["price"] = af_price
        map["content"] = content
        map["server_id"] = instance!!.preferenceHelper!!.serverId
        map["role_id"] = instance!!.preferenceHelper!!.roleId
        map["role_name"] = instance!!.preferenceHelper!!.roleName

        AppsFlyerLib.getInstance().logEvent(currentActivity, "vtc_spent_virtual_currency", map)

        val afSpentMap = HashMap<String, Any>()
        afSpentMap["af_price"] = af_price
        afSpentMap["af_content"] = content

        AppsFlyerLib.getInstance().logEvent(currentActivity, "af_spent_credits", afSpentMap)

        // --- Facebook ---
        val facebookBundle = Bundle()
        val bundle = Bundle()

        facebookBundle.putInt("price", af_price)
        facebookBundle.putString("content", content)
        facebookBundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        facebookBundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        facebookBundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        bundle.putInt("price", af_price)
        bundle.putString("content", content)
        bundle.putString("server_id", instance!!.preferenceHelper!!.serverId)
        bundle.putString("role_id", instance!!.preferenceHelper!!.roleId)
        bundle.putString("role_name", instance!!.preferenceHelper!!.roleName)

        instance!!.appEventsLogger?.logEvent("vtc_spent_virtual_currency", facebookBundle)

        val fbSpentBundle = Bundle()
        fbSpentBundle.putString("fb_content", content)
        // The price is placed under Facebook's _valueToSum parameter, so App Events sums it across
        // events; the content goes in fb_content.
        fbSpentBundle.putInt("_valueToSum", af_price)

        instance!!.appEventsLogger?.logEvent("fb_mobile_spent_credits", fbSpentBundle)

        // --- Firebase ---
        val spendCurrencyBundle = Bundle()
        spendCurrencyBundle.putInt("price", af_price)
        spendCurrencyBundle.putString("content", content)

        instance!!.firebaseAnalytics!!.logEvent("spend_virtual_currency", spendCurrencyBundle)

        if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
            instance!!.firebaseAnalytics!!.logEvent(
                    "vtc_spent_virtual_currency",
                    SdkUtils.buildEventBundle(
                            currentActivity,
                            "vtc_spent_virtual_currency",
                            ""
                    )
            )
        } else {
            instance!!.firebaseAnalytics!!.logEvent("vtc_spent_virtual_currency", bundle)
            instance!!.nwHelper!!.sendTrackingEvent(
                    "vtc_spent_virtual_currency",
                    SdkBootstrap.createResponseListener(),
                    SdkBootstrap.createErrorListener(),
                    false,
                    map
            )

            // --- ThinkingData ---
            val data = JSONObject()
            data.put("price", af_price)
            data.put("content", content)
            data.put("server_id", instance!!.preferenceHelper!!.serverId)
            data.put("role_id", instance!!.preferenceHelper!!.roleId)
            data.put("role_name", instance!!.preferenceHelper!!.roleName)

            SplayApi.sharedInstance!!.sendThinkingData("vtc_spent_virtual_currency", currentActivity, data)
            // --- End ThinkingData ---
        }
    }

    /**
     * Sends each event name at most once, until the stored value is cleared: the name is stored
     * under its own key, and a later call finds a non-empty value and returns. The mark is written
     * before any sending, so if a channel throws, the exception is swallowed and the event is not
     * sent again.
     */
    fun sentEventToServer(context: Context?, eventName: String) {
        try {
            if (context == null || !TextUtils.isEmpty(PreferencesHelper.getString(context, eventName, ""))) return

            PreferencesHelper.putString(
                    context, eventName, eventName
            )

            val map = HashMap<String, Any>()
            // Only the three role and server-list events carry this account id; the first_update
            // event goes to AppsFlyer as af_update with no values, and any other name is sent
            // without values.
            map["account_id"] = PreferenceHelper.getInstance(context)!!.userId

            if (TextUtils.equals("vtc_complete_create_role", eventName)
                || TextUtils.equals("vtc_complete_load_role", eventName)
                || TextUtils.equals("vtc_complete_load_server_list", eventName)
            ) {
                AppsFlyerLib.getInstance().logEvent(currentActivity, eventName, map)
            } else if (TextUtils.equals(eventName, "vtc_complete_first_update")) {
                // This branch uses the instance's appsFlyerLib field and Facebook's application
                // context, unlike the other two branches, so it needs both to be set.
                appsFlyerLib!!.logEvent(
                        FacebookSdk.getApplicationContext(), "af_update", null
                )
            } else {
                AppsFlyerLib.getInstance().logEvent(currentActivity, eventName, null)
            }

            instance!!.appEventsLogger?.logEvent(eventName, null)

            if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
                instance!!.firebaseAnalytics!!.logEvent(
                        eventName,
                        SdkUtils.buildEventBundle(
                                currentActivity,
                                eventName,
                                ""
                        )
                )
            } else {
                // Firebase flag off: the bare event goes to Firebase, then to the SDK endpoint
                // with the listeners held by SdkBootstrap, and to ThinkingData with an empty JSON
                // body.
                instance!!.firebaseAnalytics!!.logEvent(eventName, null)
                // Tracking Splay
                instance!!.nwHelper!!.sendTrackingEvent(
                        eventName,
                        SdkBootstrap.responseListener,
                        SdkBootstrap.errorListener,
                        false,
                        null
                )
                // Send thinking data
                instance!!.nwHelper!!.sendThinkingData(eventName, currentActivity, JSONObject())
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The time is sent in whole seconds; for example, 12 345 ms from currentTimeMillisWithOffset
     * becomes 12 after integer division by 1000.
     */
    fun sendTotalMoneyPurchaseOfUser(totalMoney: Long) {
        val currentTime = SdkUtils.currentTimeMillisWithOffset() / 1000

        TotalMoneyTagTask(currentActivity!!, totalMoney, currentTime).execute()
    }

    /**
     * Show ingame button
     */
    fun showIngameButtonActivity() {
        logger!!.log("showIngameButtonActivity")
        // The in-game button opens only when enabled and the service id is non-zero.
        if (instance!!
                        .preferenceHelper!!
                        .isIngameButtonEnabled) {
            if (instance!!
                            .preferenceHelper!!
                            .getServiceId() != 0L) {
                // The button dialog is requested by starting AuthenActivity with fragment_name
                // "frag_dialog" and type_dialog_frag "frag_show_ingame_button", the same pair of
                // extras the banner paths use with other types.
                val intent = Intent(currentActivity, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putString(
                        "fragment_name",
                        "frag_dialog"
                )
                bundle.putString(
                        "type_dialog_frag",
                        "frag_show_ingame_button"
                )
                intent.putExtras(bundle)
                currentActivity!!.startActivity(intent)
            }
        }
    }

    /**
     * Requests the app configuration for the stored service id; the response is parsed by
     * JsonDataParser.parseConfig against the current activity, and errors go to ErrorLogListener.
     */
    internal fun setStatusIngameButton() {
        // The stored service id is also the key of the in-game button request.
        instance!!
                .nwHelper!!
                .requestConfigApp(
                        preferenceHelper!!.getServiceId(),
                        createIngameButtonListener(),
                        ErrorLogListener()
                )
    }

    /**
     * Show banner
     */
    fun showImageActivityWhenLogin() {
        // typeBanner and checkTinTuc are companion fields, so a second banner call before the
        // reply arrives switches the type used for whichever response comes first.
        if (instance!!
                        .preferenceHelper!!
                        .getServiceId() != 0L) {
            typeBanner =
                    "popup"
            checkTinTuc =
                    true
            instance!!
                    .nwHelper!!
                    .requestBannerData(
                            preferenceHelper!!.getServiceId(),
                            createTinTucSuccessListener(),
                            createTinTucErrorListener()
                    )
        }
    }

    /**
     * Show banner
     */
    fun showImageActivityWhenCall() {
        // Same as the login banner but with "trigger-banner", which makes onSuccessTinTuc open the
        // call-time image dialog and return.
        if (instance!!
                        .preferenceHelper!!
                        .getServiceId() != 0L) {
            typeBanner =
                    "trigger-banner"
            checkTinTuc =
                    true
            instance!!
                    .nwHelper!!
                    .requestBannerData(
                            preferenceHelper!!.getServiceId(),
                            createTinTucSuccessListener(),
                            createTinTucErrorListener()
                    )
        }
    }

    /**
     * Tries keys in order to build the text. The title comes from title_dialog, title or
     * gcm.notification.title, else "Thông báo", and the message from message_dialog, body, message
     * or gcm.notification.body, else "". A JSON custom_data extra overrides type, title and
     * message. The dialog shows only for a SECURITY_ALERT type or fragment_name
     * "popup_notify_app", and only with a non-empty message.
     */
    fun showNotifyWarringWhenLogin(intent: Intent?) {
        val bundle = intent?.extras
        if (bundle != null) {
            val customData = bundle.getString("custom_data")
            var title = bundle.getString("title_dialog")
            if (title == null) title = bundle.getString("title")
            if (title == null)
                title = bundle.getString("gcm.notification.title")
            if (title == null)
                title = "Thông báo"
            var message = bundle.getString("message_dialog")
            var type = ""
            if (message == null) message = bundle.getString("body")
            if (message == null) message = bundle.getString("message")
            if (message == null)
                message = bundle.getString("gcm.notification.body")
            if (message == null) message = ""

            if (!customData.isNullOrEmpty()) {
                try {
                    // Malformed custom_data is ignored, keeping the fallback title and message,
                    // and optString falls back to those values for missing keys. For example,
                    // {"type":"SECURITY_ALERT"} only sets the type.
                    val json = JSONObject(customData)
                    type = json.optString("type", "")
                    title = json.optString("title", title)
                    message = json.optString("message", message)
                } catch (e: Exception) {
                }
            } else {
                val fragmentName = bundle.getString("fragment_name")
                if (fragmentName == "popup_notify_app") {
                    type = "SECURITY_ALERT"
                }
            }
            if (TextUtils.equals(
                            type,
                            "SECURITY_ALERT"
                    ) ||
                    TextUtils.equals(
                            type,
                            "SECURITY_ALERT"
                    ) || TextUtils.equals(
                    bundle.getString(
                            "fragment_name"
                    ),
                    "popup_notify_app"
            )
            ) {
                // A security alert with an empty message, such as one carrying none of the message
                // keys, shows nothing.
                if (message!!.isEmpty()) return
                if (currentActivity != null) {
                    DialogUtils.showPositiveDialog(
                            currentActivity!!, title!!, message,
                            DialogClickListener()
                    )
                }
            }
        }
    }

    /**
     * Needs both the preference and network helpers; the stored token is sent with the image.
     * Without them, it only shows an invalid-session toast, and the callback is never called.
     */
    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.uploadImage(
                    preferenceHelper!!.token,
                    base64Image,
                    createUploadImageListener(callback),
                    createUploadImageErrorListener(callback)
            )
        } else {
            Toast.makeText(
                    currentActivity!!, currentActivity!!.getString(
                            R.string
                                    .invalid_session
                    ), Toast.LENGTH_SHORT
            )
                    .show()
        }
    }

    /**
     * Returns an empty string until both helpers exist; otherwise SplayApi builds the URL from the
     * stored user id.
     */
    fun getAvatarLink(): String {
        if (preferenceHelper != null && nwHelper != null) {
            return SplayApi.buildAvatarUrl(preferenceHelper!!.userId)
        }
        return ""
    }

    /**
     * Asks whether a role exists; errors are ignored, and handleRoleExist opens the KOL dialog for
     * a positive answer.
     */
    fun showListKOL() {
        instance!!
                .nwHelper!!
                .requestRoleExist(
                        createRoleExistListener(),
                        createRoleExistErrorListener()
                )
    }

    /**
     * The KOL check is sent only when configuration's itoxiMode is 1 and SdkUtils.checkDailyLimit
     * returns true; checkDailyLimit is not called otherwise. A null configuration throws here.
     */
    fun checkShowPopupKOL() {
        if (configuration!!
                        .itoxiMode ==
                1 &&
                SdkUtils.checkDailyLimit(currentActivity!!)
        ) {
            instance!!
                    .nwHelper!!
                    .checkRequestDataKOL(
                            createKolCheckSuccessListener(),
                            createKolCheckErrorListener()
                    )
        }
    }

    /**
     * Shows the play-time-ended dialog on every call; PlayTimeEndedDialogListener receives this
     * instance for the button action.
     */
    fun checkShowDialogTimePlayGameEnd() {
        DialogUtils.showPositiveDialog(
                currentActivity!!,
                currentActivity!!.resources.getString(R.string.title_register_err),
                currentActivity!!.resources.getString(R.string.message_error_play_game_end),
                PlayTimeEndedDialogListener(this)
        )
    }

    /**
     * Looks up the stored username first: success goes to handleUserInfoForDelete, and errors are
     * only reported as api_delete_user connection errors. A null stored username throws before the
     * request is sent.
     */
    fun deleteUser() {
        if (SdkUtils.isNetworkConnected(currentActivity)) {
            nwHelper!!.getUserInfoByName(
                    "SplayGameSDK",
                    preferenceHelper!!.username!!,
                    createUserInfoForDeleteListener(),
                    onCheckInfoError()
            )
        } else {
            Toast.makeText(
                    currentActivity!!,
                    currentActivity!!.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
            )
                    .show()
        }
    }

    /**
     * Signs out of Facebook on a background thread and out of Google, then asks the server to log
     * out the stored user id; onLogoutSuccess then decides whether local session data is cleared.
     * Any exception, including one from a null current activity, is swallowed, and then no server
     * request is sent.
     */
    fun logout(isShowLogin: Boolean) {
        try {
            val accountID = preferenceHelper!!.userId

            // shutdown() lets the queued logout run, then ends the thread
            Executors.newSingleThreadExecutor().apply { execute { logoutFacebook() } }.shutdown()

            // Logout of google
            val gso =
                    GoogleSignInOptions.Builder(
                                    GoogleSignInOptions
                                            .DEFAULT_SIGN_IN
                            )
                            .requestEmail()
                            .build()
            val googleSignInClient =
                    GoogleSignIn.getClient(currentActivity!!, gso)
            googleSignInClient.signOut()

            // The listener captures the current activity now, so the response handler uses it even
            // if currentActivity changes before the reply.
            nwHelper!!.logout(
                    accountID,
                    createLogoutListener(isShowLogin, currentActivity!!),
                    LogoutCallback(this)
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Returns "" for a null context; otherwise SdkUtils supplies the id or an empty string.
     */
    fun getDeviceID(context: Context?): String {
        return if (context != null) SdkUtils.getDeviceIdOrEmpty(context) else ""
    }

    /**
     * Opens the update-information screen; fragment_name is the only extra.
     */
    fun showDialogUpdateInformationFragment() {
        val intent = Intent(currentActivity, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString(
                "fragment_name",
                "frag_update_information"
        )
        intent.putExtras(bundle)
        currentActivity!!.startActivity(intent)
    }

    /**
     * The link is passed unchanged under WEBVIEW_LINK for the webview screen.
     */
    fun showDialogWebviewFragment(linkUrl: String) {
        val intent = Intent(currentActivity, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString(
                "fragment_name",
                "frag_dialog_webview"
        )
        bundle.putString("WEBVIEW_LINK", linkUrl)
        intent.putExtras(bundle)
        currentActivity!!.startActivity(intent)
    }

    /**
     * Logged only with the Firebase flag on; with the flag off nothing is sent, unlike the other
     * tracking methods, which then switch to the plain channels.
     */
    fun sendEventScreen(screenName: String) {
        if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
            instance!!.firebaseAnalytics!!.logEvent(
                    "vtc_event_screen",
                    SdkUtils.buildEventBundle(
                            currentActivity!!,
                            "vtc_event_screen",
                            screenName
                    )
            )
        }
    }

    /**
     * Only pings with a time of at least 100 are logged, and only with the Firebase flag on. The
     * four values are packed into one string, e.g. "sourceIP:a-destinationIP:b-time:120-data:x".
     */
    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        if (instance!!.preferenceHelper!!.isFirebaseEnabled && time >= 100) {
            instance!!.firebaseAnalytics!!.logEvent(
                    "vtc_ping",
                    SdkUtils.buildEventBundle(
                            currentActivity!!,
                            "vtc_ping",
                            "sourceIP:$sourceIP-destinationIP:$destinationIP-time:$time-data:$data"
                    )
            )
        }
    }

    /**
     * Load tracking info
     */
    fun trackingInfo() {
        // On success, onTrackingInfoSuccess decodes and stores the tracking settings and starts
        // ThinkingData; errors are ignored, so this call then leaves ThinkingData untouched.
        instance!!
                .nwHelper!!
                .requestTrackingInfo(
                        currentActivity,
                        createTrackingInfoSuccessListener(),
                        createTrackingErrorListener()
                )
    }

    /**
     * Initializes AnalyticsLogger on first use even when eventCode is null. Only the five listed
     * codes are then forwarded to sentEventToServer, which sends each at most once; any other code
     * is ignored.
     */
    fun trackEvent(context: Context?, eventCode: String?) {
        if (context == null) return
        if (AnalyticsLogger.analytics == null) {
            AnalyticsLogger.init(context)
        }
        if (eventCode == null) return

        when (eventCode) {
            "vtc_complete_create_role" ->
                    sentEventToServer(
                            context,
                            "vtc_complete_create_role"
                    )

            "vtc_complete_load_role" ->
                    sentEventToServer(
                            context,
                            "vtc_complete_load_role"
                    )

            "vtc_complete_load_server_list" ->
                    sentEventToServer(
                            context,
                            "vtc_complete_load_server_list"
                    )

            "vtc_complete_first_update" ->
                    sentEventToServer(
                            context,
                            "vtc_complete_first_update"
                    )

            "vtc_complete_extract_obb" ->
                    sentEventToServer(
                            context,
                            "vtc_complete_extract_obb"
                    )
        }
    }

    /**
     * One-shot: the preference defaults to true and is flipped to false before tracking, so only
     * the first call reaches AnalyticsLogger, whatever success value later calls pass.
     */
    fun trackCompleteOverTutorial(context: Context?, accountId: String?, success: Boolean) {
        if (context == null) return
        val sharedPreferences =
                PreferencesHelper.getPrefs(context)
        val prefsKey = "COMPLETE_OVER_TUTORIAL"
        if (sharedPreferences.getBoolean(prefsKey, true)) {
            PreferencesHelper.putBoolean(
                    context, prefsKey, false
            )
            if (AnalyticsLogger.analytics == null) {
                AnalyticsLogger.init(context)
            }
            AnalyticsLogger.trackCompleteOverTutorial(
                    accountId,
                    success
            )
        }
    }

    /**
     * Same one-shot pattern as trackCompleteOverTutorial, under the FIRST_COMPLETE_LEVEL key.
     */
    fun trackFirstCompleteLevel(
        context: Context?,
        accountID: String?,
        status: Boolean
    ) {
        if (context == null) return
        val sharedPreferences =
                PreferencesHelper.getPrefs(context)
        val prefsKey = "FIRST_COMPLETE_LEVEL"
        if (sharedPreferences.getBoolean(prefsKey, true)) {
            PreferencesHelper.putBoolean(
                    context, prefsKey, false
            )
            if (AnalyticsLogger.analytics == null) {
                AnalyticsLogger.init(context)
            }
            AnalyticsLogger.trackFirstLevelComplete(
                    accountID,
                    status
            )
        }
    }

    /**
     * Same one-shot pattern under COMPLETE_TUTORIAL, a key kept separate from
     * COMPLETE_OVER_TUTORIAL, so both events can fire once each.
     */
    fun trackCompleteTutorial(context: Context?, accountId: String?, success: Boolean) {
        if (context == null) return
        val sharedPreferences =
                PreferencesHelper.getPrefs(context)
        val prefsKey = "COMPLETE_TUTORIAL"
        if (sharedPreferences.getBoolean(prefsKey, true)) {
            PreferencesHelper.putBoolean(
                    context, prefsKey, false
            )
            if (AnalyticsLogger.analytics == null) {
                AnalyticsLogger.init(context)
            }
            AnalyticsLogger.trackTutorialComplete(
                    accountId,
                    success
            )
        }
    }

    /**
     * Opens the payment screen for the order, with two guards: a call within 3 seconds of the last
     * accepted one only shows a toast, and a loginType of 1 gets the fast-login dialog instead.
     */
    fun buyInAppItem(productId: String, orderId: String) {
        logger!!.log("$productId--$orderId")

        // lastClickTime starts at 0, and elapsedRealtime counts from boot, normally far above 3000
        // ms, so the first call passes. For example, an accepted click at 10 000 ms blocks one at
        // 12 500 ms but allows one at 13 000 ms.
        if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
            Toast.makeText(
                            currentActivity!!,
                            currentActivity!!.getString(R.string.message_click_too_fast),
                            Toast.LENGTH_SHORT
                    )
                    .show()
            return
        }

        // Updated before the login-type check, so a click that only shows the fast-login dialog
        // also starts the 3-second window.
        lastClickTime = SystemClock.elapsedRealtime()
        if (preferenceHelper!!.loginType == 1) {
            DialogUtils.showFastLoginDialog(currentActivity!!, GuestPaymentClickListener())
            return
        }

        // Start AuthenActivity
        val intent = Intent(currentActivity, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putString(
                "fragment_name",
                "frag_payment"
        )
        bundle.putString("order_id", orderId)
        bundle.putString("product_id", productId)
        intent.putExtras(bundle)
        currentActivity!!.startActivity(intent)
    }

    /**
     * Post Facebook
     */
    fun postFacebook(
        link: String?,
        activity: Context?,
        onPostFacebookListener: OnPostFacebookListener?
    ) {
        // Replaces the shared callback manager so handleActivityResult delivers the share result
        // to ShareCallback. A context that is not an Activity throws ClassCastException, which is
        // caught and reported to the listener. A null context skips the dialog without any
        // callback.
        try {
            facebookCallbackManager = CallbackManager.Factory.create()
            val shareDialog: ShareDialog? = (activity as Activity?)?.let { ShareDialog(it) }
            shareDialog?.registerCallback(
                    facebookCallbackManager!!, ShareCallback(
                                    onPostFacebookListener
                            )
            )
            // When link content cannot be shown, nothing is shown and the listener is not called;
            // a null link makes Uri.parse throw, which the catch reports as an error.
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent =
                        ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(link))
                                .build()
                shareDialog?.show(linkContent)
            }
        } catch (e: Exception) {
            onPostFacebookListener?.onError("Exception " + e.message)
        }
    }

    /**
     * Invite Facebook
     */
    fun inviteFacebook(
        activity: Context?,
        listener: OnInviteFacebookListener
    ) {
        // Logs out first to force a fresh Facebook login, registers FacebookLoginCallback on a new
        // callback manager, then requests email and public_profile; results arrive through
        // handleActivityResult. The context must be an Activity, and nothing here catches a cast
        // or null failure.
        facebookCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
                .registerCallback(
                        facebookCallbackManager,
                        FacebookLoginCallback(
                                activity, listener
                        )
                )
        LoginManager.getInstance().logInWithReadPermissions(
                (activity as Activity?)!!,
                listOf(
                        "email",
                        "public_profile"
                )
        )
    }

    /**
     * Rate app
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        // The review manager uses the given context, but the flow launches on the current
        // activity. Success is reported whenever the launched flow completes, as that task carries
        // no rating outcome; only a failed request reports an error.
        val manager = ReviewManagerFactory.create(context!!)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { taskRequest ->
            if (taskRequest.isSuccessful) {
                val reviewInfo = taskRequest.result
                val flow = manager.launchReviewFlow(currentActivity!!, reviewInfo)
                flow.addOnCompleteListener { taskFlow ->
                    onrateappListener.onSuccess("rateApp success")
                }
            } else {
                onrateappListener.onError("rateApp failed")
            }
        }
    }

    // region: Schedule event
    fun testEventRetention(valueday: Int) {
        // Delegates to SdkUtils.checkRetentionEvent with the given day value and the current
        // activity.
        SdkUtils.checkRetentionEvent(currentActivity!!, valueday)
    }

    @Throws(IOException::class)
    fun filterBadWords(input: String?): String {
        // null/blank -> trả về nguyên bản, null thành "".
        if (input.isNullOrBlank()) return input ?: ""

        // Đọc-lock rồi mới chạm Trie
        return BadWordFilter.lock.read {
            // Masking starts as soon as the trie root has children or the phrase list is
            // non-empty; both passes then run whichever of the two is loaded.
            val hasTrieWords = BadWordFilter.trie.root.children.isNotEmpty()
            val hasPhrases = BadWordFilter.phrases.isNotEmpty()
            if (!hasTrieWords && !hasPhrases) {
                input // chưa load xong → trả nguyên bản
            } else {
                // Mask từ đơn rồi đến cụm từ
                val singleMasked = BadWordFilter.maskBadWords(input)
                BadWordFilter.maskTokens(singleMasked)
            }
        }
    }

    /**
     * Starts loading the word lists that filterBadWords consults; until they are filled,
     * filterBadWords returns its input unchanged.
     */
    fun setBadWord() {
        // Load failures are ignored
        BadWordFilter.loadBadWords { }
    }

    /**
     * Null, empty or whitespace-only names are invalid; otherwise the trimmed name is valid only
     * when BadWordFilter finds no bad word in it. For example, "  abc " is checked as "abc".
     */
    @Throws(IOException::class)
    fun validateName(valueName: String?): Boolean {
        val trimmed = valueName?.trim() ?: return false
        if (trimmed.isEmpty()) return false
        return !BadWordFilter.containsBadWord(trimmed)
    }

    /**
     * Setup Crashlytics
     */
    fun initCrashlytic(context: Context?) {
        // Turns on Crashlytics collection for the default Firebase instance; failures are
        // swallowed.
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception) {
        }
    }

    /**
     * Records that the update-account dialog was shown, then shows it with a listener that holds
     * the session.
     */
    fun showDialog(user: SplaySession) {
        AnalyticsLogger.trackCategoryEvent(
                "update_account_dialog",
                "click",
                "show",
                0L
        )
        DialogUtils.showUpdateInfoDialog(
                currentActivity, UpdateAccountClickListener(user)
        )
    }

    /**
     * getInt and getString throw when code, message or data is missing, and the catch then skips
     * everything. Otherwise it dismisses the input dialog, shows a success toast and refreshes the
     * token, which leads to submitSupport.
     */
    private fun handleKolResponse(dialogProgress: AlertDialog?, json: JSONObject?) {
        try {
            json!!.getInt("code")
            json.getString("message")
            json.getString("data")
            dialogProgress!!.dismiss()
            Toast.makeText(
                            currentActivity!!,
                            currentActivity!!.getString(R.string.code_kol_success),
                            Toast.LENGTH_SHORT
                    )
                    .show()

            // Login to refresh token
            instance!!.nwHelper!!.authenTokenSdk(
                    createKolTokenListener(),
                    createKolTokenErrorListener()
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Missing fields, or a data value that is not an object holding token, end in the
     * JSONException catch, and support is not submitted.
     */
    private fun handleKolTokenResponse(json: JSONObject?) {
        try {
            json!!.getInt("code")
            json.getString("message")
            json.getString("data")
            val dataJson = json.getJSONObject("data")
            val token = dataJson.getString("token")
            instance!!.nwHelper!!.submitSupport(
                    token!!,
                    createSubmitSupportSuccessListener(),
                    createSubmitSupportErrorListener()
            )
        } catch (e: JSONException) {
        }
    }

    /**
     * Error bodies are read like success bodies: a JSON code of 1011 opens the KOL input dialog
     * with a retry callback, and any other code runs the daily-limit check. A missing network
     * response or a non-JSON body ends in the catches. A non-numeric code throws
     * NumberFormatException out of this handler.
     */
    private fun handleKolCheckError(error: VolleyError) {
        try {
            val responseBody = String(
                            error.networkResponse.data,
                            Charsets.UTF_8
                    )
            val jsonObject = JSONObject(responseBody)
            val codeString = jsonObject.getString("code")
            val code = codeString.toInt()
            if (code == 1011) {
                DialogUtils.showKolInputDialog(
                        currentActivity,
                        KolRetryCallback(this)
                )
            } else {
                // The daily popup check still runs on other codes
                SdkUtils.checkDailyLimit(currentActivity!!)
            }
        } catch (e: JSONException) {
        } catch (e: NullPointerException) {
        }
    }

    /**
     * The invalid-code toast appears only when the error carries a JSON body with a message field;
     * otherwise nothing is shown.
     */
    private fun handleKolCodeError(error: VolleyError) {
        try {
            val responseBody = String(
                            error.networkResponse.data,
                            Charsets.UTF_8
                    )
            val jsonObject = JSONObject(responseBody)
            jsonObject.getString("message")
            Toast.makeText(
                            currentActivity!!,
                            currentActivity!!.getString(R.string.code_kol_invail),
                            Toast.LENGTH_SHORT
                    )
                    .show()
        } catch (e: Exception) {
        }
    }

    /**
     * Parsing failures, including ones caused by a null current activity or a null body, are
     * swallowed.
     */
    private fun handleIngameButtonResponse(json: JSONObject?) {
        try {
            JsonDataParser.parseConfig(
                    currentActivity!!,
                    json!!
            )
        } catch (e: Exception) {
        }
    }

    /**
     * optInt returns 0 for a missing or non-numeric exist field, so only an explicit 1 opens the
     * KOL dialog.
     */
    private fun handleRoleExist(response: JSONObject) {
        try {
            if (response.optInt("exist") == 1) {
                val intent = Intent(currentActivity, AuthenActivity::class.java)
                val bundle = Bundle()
                bundle.putString("fragment_name", "frag_dialog_kol")
                intent.putExtras(bundle)
                currentActivity!!.startActivity(intent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Success needs status true and error_code 0; missing fields read as false and 0, so a body
     * without status counts as a missing user.
     */
    private fun handleUserInfoForDelete(response: JSONObject) {
        logger!!.log(response.toString())
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsLogger.trackApiResult("api_user_info", "success", "success")
                val userInfo = UserInfoParser.parse(response)!!
                preferenceHelper!!.saveEmail(userInfo.email)
                preferenceHelper!!.savePhoneNumber(userInfo.phoneNumber)
                val intent = Intent(currentActivity, AuthenActivity::class.java)
                val bundle = Bundle()
                // hasPassword decides the screen: accounts with a password get the password-input
                // screen, and the rest get the info screen. A null value throws and is reported as
                // an error.
                if (userInfo.hasPassword!!) {
                    bundle.putString("fragment_name", "frag_delete_user_input_password")
                } else {
                    bundle.putString("fragment_name", "frag_delete_user_info")
                }
                intent.putExtras(bundle)
                currentActivity!!.startActivity(intent)
                return
            }
            AnalyticsLogger.trackApiResult("api_user_info", "error", "Không tồn tại user")
            Toast.makeText(
                    currentActivity!!,
                    currentActivity!!.getString(R.string.account_not_exist),
                    Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            AnalyticsLogger.trackApiResult("api_user_info", "error", "error")
            e.printStackTrace()
        }
    }

    /**
     * Any code of 0 or more counts as success, and a missing code reads as 0. Each parsed
     * transaction is reported, then only the last record's id is saved with the stored token.
     * Exception messages are shortened by truncateTo100 before being reported.
     */
    private fun handleGetPurchaseSuccess(response: JSONObject) {
        logger!!.log(response.toString())
        try {
            val code = response.optInt("code")
            if (code >= 0) {
                AnalyticsLogger.trackApiResult("api_get_w_purchases", "success", "success")
                val records = TransactionParser.parseTransactions(response)!!
                if (records.size > 0) {
                    for (record in records) {
                        AnalyticsLogger.trackPurchase(
                                record.productId,
                                record.transactionId,
                                record.purchaseTime,
                                record.amount,
                                record.currency
                        )
                    }
                    // For example, with records A, B and C, all three are tracked and only C's
                    // transaction id is saved.
                    nwHelper!!.savePurchase(
                            preferenceHelper!!.token,
                            records[records.size - 1].transactionId,
                            onSavePurchaseSuccess(),
                            onSavePurchaseError()
                    )
                }
                return
            }
            AnalyticsLogger.trackApiResult("api_get_w_purchases", "error", "error: $code")
        } catch (e: Exception) {
            if (!TextUtils.isEmpty(e.message)) {
                AnalyticsLogger.trackApiResult(
                        "api_get_w_purchases",
                        "error",
                        SdkUtils.truncateTo100(e.message)!!
                )
            }
        }
    }

    /**
     * Same rule as the purchase fetch: a code of 0 or above, including a missing code, counts as
     * success.
     */
    private fun handleSavePurchaseSuccess(response: JSONObject) {
        logger!!.log(response.toString())
        try {
            val code = response.optInt("code")
            if (code >= 0) {
                AnalyticsLogger.trackApiResult("api_save_w_purchases", "success", "success")
                return
            }
            AnalyticsLogger.trackApiResult("api_save_w_purchases", "error", "error: $code")
        } catch (e: Exception) {
            if (!TextUtils.isEmpty(e.message)) {
                AnalyticsLogger.trackApiResult(
                        "api_save_w_purchases",
                        "error",
                        SdkUtils.truncateTo100(e.message)!!
                )
            }
            e.printStackTrace()
        }
    }

    // Reports a connection error of the given API, with the cause's message when there is one
    internal fun trackConnectionError(apiName: String, error: VolleyError) {
        // An empty cause message counts as none, so the fixed label connection_error is reported
        // instead.
        val cause = error.cause
        if (cause != null && !TextUtils.isEmpty(cause.message)) {
            AnalyticsLogger.trackCategoryEvent(
                    apiName,
                    "connection_error",
                    SdkUtils.truncateTo100(cause.message)!!,
                    0L
            )
            return
        }
        AnalyticsLogger.trackCategoryEvent(apiName, "connection_error", "connection_error", 0L)
    }

    /**
     * Treats any device-check failure as logged out: it closes the loading dialog, reports the
     * cause, clears the session and opens AuthenActivity for a result with the configured login
     * methods. A null configuration makes the cast fail after the session is already cleared, and
     * the catch then skips the login screen.
     */
    private fun onCheckDeviceError(error: VolleyError) {
        try {
            closeDialog()
            val cause = error.cause
            if (cause != null && !TextUtils.isEmpty(cause.message)) {
                AnalyticsLogger.trackApiResult(
                        "api_check_device",
                        "connection_error",
                        SdkUtils.truncateTo100(cause.message)!!
                )
            } else {
                AnalyticsLogger.trackApiResult("api_check_device", "connection_error", "connection_error")
            }
            preferenceHelper!!.clearSession()
            val intent = Intent(currentActivity, AuthenActivity::class.java)
            val bundle = Bundle()
            // The cast assumes loginMethods is an ArrayList, the concrete type putStringArrayList
            // requires.
            val loginMethods = configuration!!.loginMethods as ArrayList<String?>
            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
            intent.putExtras(bundle)
            // CLEAR_TOP with SINGLE_TOP reuses an AuthenActivity already on top of the stack
            // instead of stacking another; NEW_TASK is added alongside them.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            currentActivity!!.startActivityForResult(intent, 10024)
        } catch (e: Exception) {
        }
    }

    /**
     * Handles the logout reply. It closes the loading dialog, and on success it clears the session
     * and user info and logs out of ThinkingData when that channel exists. It then optionally
     * reopens login and broadcasts "com.brileren.logout.success" to local receivers.
     */
    private fun onLogoutSuccess(isShowLogin: Boolean, context: Context, response: JSONObject) {
        logger!!.log(response.toString())
        closeDialog()
        try {
            // Only "_code" equal to "1" counts as success; any other code shows the server's
            // message. A missing "_code", or a context that is not an Activity when isShowLogin is
            // true, lands in the catch and broadcasts "com.brileren.logout.error".
            val code = response.getString("_code")
            if ("1" == code) {
                AnalyticsLogger.trackApiResult("api_log_out", "success", "success")
                AppInfo.describe(context)
                Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                preferenceHelper!!.clearSession()
                preferenceHelper!!.clearUserInfo()
                // TDAnalytics.logout runs only when SdkUtils reports a ThinkingData channel.
                if (SdkUtils.hasThinkingDataChannel(currentActivity!!)) {
                    TDAnalytics.logout()
                }
                if (isShowLogin) {
                    val intent = Intent(context, AuthenActivity::class.java)
                    val bundle = Bundle()
                    val loginMethods = configuration!!.loginMethods as ArrayList<String?>
                    bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    intent.putExtras(bundle)
                    (context as Activity).startActivityForResult(intent, 10024)
                }
                // Broadcast whether or not the login screen was opened.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("com.brileren.logout.success"))
                return
            }
            AnalyticsLogger.trackApiResult("api_log_out", "error", "error: $code")
            // A non-success reply without a message field throws here, so the catch broadcasts the
            // logout error as well.
            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            AnalyticsLogger.trackApiResult("api_log_out", "json_exception", "json_exception")
            val intent = Intent("com.brileren.logout.error")
            val bundle = Bundle()
            bundle.putString("com.brileren.gamesdk.error", "Server_Error: " + e.message)
            intent.putExtras(bundle)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Handles a banner response once per request and keeps a per-user daily record. When the date
     * stored under <userId>_KEY_TIMER differs from today's formatted date, every listed banner's
     * <userId>_<id> counter is reset to 0. Only banners whose counter is 0 qualify, and if any do,
     * the dialog matching typeBanner opens.
     */
    private fun onSuccessTinTuc(response: JSONObject?) {
        if (checkTinTuc) {
            checkTinTuc = false
            val list = JsonDataParser.parseBanners(typeBanner, response!!)
            if (list.size > 0) {
                val items = ArrayList<BannerItem>()
                val savedDate = PreferencesHelper.getString(
                        currentActivity,
                        preferenceHelper!!.userId + "_KEY_TIMER",
                        ""
                )
                // For example, if user 42's stored date is not today's, 42_KEY_TIMER is updated
                // and banners 7 and 9 get counters 42_7 and 42_9 set to 0, so both qualify again.
                if (!TextUtils.equals(savedDate, SdkUtils.formatDate(SdkUtils.currentTimeMillisWithOffset()))) {
                    PreferencesHelper.putString(
                            currentActivity!!,
                            preferenceHelper!!.userId + "_KEY_TIMER",
                            SdkUtils.formatDate(SdkUtils.currentTimeMillisWithOffset())
                    )
                    for (item in list) {
                        // PreferencesHelper.putInt takes the value first, then the context and
                        // key.
                        PreferencesHelper.putInt(0, currentActivity!!, preferenceHelper!!.userId + "_" + item.id)
                    }
                }
                for (item in list) {
                    // This class only writes 0 to these counters, so a banner drops out only after
                    // other code stores a non-zero value for it.
                    if (PreferencesHelper.getInt(currentActivity, preferenceHelper!!.userId + "_" + item.id) == 0) {
                        items.add(item)
                    }
                }
                if (items.size != 0) {
                    // trigger-banner returns after starting its dialog; a type other than the two
                    // handled here opens nothing.
                    if (typeBanner == "trigger-banner") {
                        val intent = Intent(currentActivity, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("fragment_name", "frag_dialog")
                        bundle.putString("type_dialog_frag", "frag_show_image_call")
                        intent.putExtras(bundle)
                        currentActivity!!.startActivity(intent)
                        return
                    }
                    if (typeBanner == "popup") {
                        val intent = Intent(currentActivity, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("fragment_name", "frag_dialog")
                        bundle.putString("type_dialog_frag", "frag_show_image_login")
                        intent.putExtras(bundle)
                        currentActivity!!.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Decodes the data string, stores it encrypted under KEY_TRACKING_DATA, and starts
     * ThinkingData with its appId and apiUrl; any failure silently skips the remaining steps.
     */
    private fun onTrackingInfoSuccess(response: JSONObject?) {
        try {
            val data = response!!.getString("data")
            val dataTracking = SdkUtils.decodeTrackingData(currentActivity!!, data!!)
            SdkUtils.encryptAndSave(currentActivity, dataTracking, "KEY_TRACKING_DATA")
            initThinkingData(
                    JsonDataParser.getString(dataTracking, "appId"),
                    JsonDataParser.getString(dataTracking, "apiUrl"),
                    dataTracking
            )
        } catch (e: Exception) {
        }
    }

    /**
     * After TDAnalytics setup, sends vtc_complete_first_open once: the firstOpenThinkingData
     * preference is read under the helper's lock, and when it is empty the event is sent and the
     * mark saved. Auto-tracking is then enabled from the same tracking data.
     */
    private fun initThinkingData(appId: String?, apiUrl: String?, dataTracking: String?) {
        TDAnalytics.init(currentActivity!!, appId, apiUrl)
        TDAnalytics.init(TDConfig.getInstance(currentActivity!!, appId, apiUrl))
        val firstOpen = synchronized(preferenceHelper!!) {
            preferenceHelper!!.store!!.getString("firstOpenThinkingData", "")
        }
        if (TextUtils.isEmpty(firstOpen)) {
            SplayApi.sharedInstance!!.sendThinkingData("vtc_complete_first_open", currentActivity, JSONObject())
            preferenceHelper!!.markFirstOpenThinkingData()
        }
        sendEventAutoTrack(dataTracking)
    }

    private fun sendEventAutoTrack(dataTracking: String?) {
        val events = JsonDataParser.parseAutoTrackEvents(dataTracking)
        // Combine the masks of the auto-track types listed in the tracking data
        val masks = AppConstants.getAutoTrackTypes()
                .filterKeys { events.contains(it) }
                .values
                .toList()
        if (masks.isNotEmpty()) {
            // For example, if the listed types map to masks 1 and 4, the OR gives 5 and both are
            // enabled in one call; with no listed types, auto-track is not touched.
            val autoTrackMask = masks.reduce { acc, mask -> acc or mask }
            TDAnalytics.enableAutoTrack(autoTrackMask)
        }
    }

    // endregion

    // region: Các hàm trả về Listener

    /**
     * Error listener of the KOL request
     * @return ErrorListener KOL
     */
    private fun createKolCheckErrorListener(): Response.ErrorListener {
        // Failures of the KOL check carry response codes too, so they are handled by code in
        // handleKolCheckError.
        return Response.ErrorListener { error: VolleyError -> handleKolCheckError(error) }
    }

    /**
     * Success listener of the KOL request
     * @return Listener KOL
     */
    private fun createKolCheckSuccessListener(): Response.Listener<JSONObject> {
        // Success bodies are read the same way as error bodies: code 1011 opens the KOL input
        // dialog with a retry callback, and any other code runs the daily-limit check.
        return Response.Listener { response: JSONObject ->
            try {
                val codeString = response.getString("code")
                val code = codeString.toInt()
                if (code == 1011) {
                    DialogUtils.showKolInputDialog(
                            currentActivity,
                            KolRetryCallback(this)
                    )
                } else {
                    // The daily popup check still runs on other codes
                    SdkUtils.checkDailyLimit(currentActivity!!)
                }
            } catch (e: JSONException) {
            } catch (e: NullPointerException) {
            }
        }
    }

    /**
     * A missing code, message or data field in the support reply ends in the JSONException catch,
     * and nothing further happens.
     */
    private fun readSubmitSupportResponse(response: JSONObject?) {
        try {
            response!!.getInt("code")
            response.getString("message")
            response.getString("data")
        } catch (e: JSONException) {
        }
    }

    /**
     * Create KOL success listener for Dialog Close dialog KOL
     * @param dialog
     * @return
     */
    fun createKolSuccessListener(
        dialog: AlertDialog?
    ): Response.Listener<JSONObject> {
        // The dialog is captured so handleKolResponse can dismiss it once the code is accepted.
        return Response.Listener { json: JSONObject -> handleKolResponse(dialog, json) }
    }

    internal fun onSendDataKOLError(dialog: AlertDialog?): Response.ErrorListener {
        return createKolCodeErrorListener()
    }

    private fun createKolCodeErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError -> handleKolCodeError(error) }
    }

    private fun createKolTokenListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleKolTokenResponse(json) }
    }

    /**
     * Error listener of the token refresh; errors are ignored
     */
    private fun createKolTokenErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    private fun createSubmitSupportSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> readSubmitSupportResponse(json) }
    }

    private fun createSubmitSupportErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    private fun createRoleExistListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleRoleExist(json) }
    }

    private fun createRoleExistErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    private fun createUserInfoForDeleteListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleUserInfoForDelete(json) }
    }

    /**
     * Errors of the delete-user lookup are only reported under api_delete_user; the user sees no
     * message.
     */
    fun onCheckInfoError(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError -> trackConnectionError("api_delete_user", error) }
    }

    fun onGetPurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError -> trackConnectionError("api_get_w_purchases", error) }
    }

    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleGetPurchaseSuccess(json) }
    }

    /**
     * The listener classes receive this instance and the session to act on.
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        return UserInfoErrorListener(this, user)
    }

    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return UserInfoListener(this, user)
    }

    fun onSavePurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError -> trackConnectionError("api_save_w_purchases", error) }
    }

    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleSavePurchaseSuccess(json) }
    }

    private fun createIngameButtonListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> handleIngameButtonResponse(json) }
    }

    private fun createTinTucSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> onSuccessTinTuc(json) }
    }

    private fun createTinTucErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    private fun createTrackingInfoSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> onTrackingInfoSuccess(json) }
    }

    private fun createTrackingErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { }
    }

    private fun createCheckDeviceErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError -> onCheckDeviceError(error) }
    }

    private fun createLogoutListener(isShowLogin: Boolean, activity: Activity): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject -> onLogoutSuccess(isShowLogin, activity, json) }
    }

    private fun createUploadImageListener(listener: OnUploadImageListener): Response.Listener<JSONObject> {
        return Response.Listener { json: JSONObject ->
            logger!!.log(json.toString())
            closeDialog()
            AnalyticsLogger.trackCategoryEvent("api_upload_image", "success", "success", 0L)
            listener.onSuccess(json.optString("message"))
        }
    }

    private fun createUploadImageErrorListener(listener: OnUploadImageListener): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError ->
            closeDialog()
            trackConnectionError("api_upload_image", error)
            listener.onError()
        }
    }

    // endregion

    fun sentEventToServerCustom(eventName: String, eventParam: HashMap<String, Any>?) {
        // The caller's map is used directly, so the identity fields are added into it and the
        // caller sees them too; a null map gets a fresh one.
        val hashMap = eventParam ?: HashMap()

        val userId =
                PreferenceHelper.getInstance(currentActivity)!!
                        .userId
        val serverId =
                PreferenceHelper.getInstance(currentActivity)!!
                        .serverId
        val roleId =
                PreferenceHelper.getInstance(currentActivity)!!
                        .roleId
        val roleName =
                PreferenceHelper.getInstance(currentActivity)!!
                        .roleName

        hashMap["account_id"] = userId
        // The server id, role id and role name must already be stored; a null value throws here
        // before anything is sent.
        hashMap["server_id"] = serverId!!
        hashMap["role_id"] = roleId!!
        hashMap["role_name"] = roleName!!

        val eventBundle = Bundle()
        // Every value is flattened with toString for the Bundle, e.g. an Int 5 becomes "5", while
        // the map keeps the original types for AppsFlyer.
        hashMap
                .entries
                .forEach { (key: String, value: Any) ->
                    eventBundle.putString(
                            key,
                            value.toString()
                    )
                }

        AppsFlyerLib.getInstance().logEvent(currentActivity, eventName, hashMap)
        instance!!.appEventsLogger?.logEvent(eventName, eventBundle)

        // Firebase
        if (instance!!.preferenceHelper!!.isFirebaseEnabled) {
            instance!!.firebaseAnalytics!!.logEvent(
                    eventName,
                    SdkUtils.buildEventBundle(
                            currentActivity,
                            eventName,
                            ""
                    )
            )
        } else {
            // With the Firebase flag off, the custom parameters reach Firebase through the bundle,
            // but the SDK endpoint and ThinkingData receive only the event name.
            instance!!.firebaseAnalytics!!.logEvent(
                    eventName,
                    eventBundle
            )
            // Tracking Splay
            instance!!.nwHelper!!.sendTrackingEvent(
                    eventName,
                    SdkBootstrap.createResponseListener(),
                    SdkBootstrap.createErrorListener(),
                    false,
                    null
            )

            // Send thinking data
            SplayApi.sharedInstance!!.sendThinkingData(
                    eventName,
                    currentActivity,
                    JSONObject()
            )
        }
    }

    /**
     * Does nothing until a preference helper exists, unlike the other setters, which assert it.
     */
    fun setClientIp(clientIp: String) {
        preferenceHelper?.saveClientIp(clientIp)
    }

    /**
     * Committed synchronously under the helper's lock, like the other direct preference writes
     * here.
     */
    fun setEnableLog(enableLog: Boolean) {
        synchronized(preferenceHelper!!) {
            preferenceHelper!!.editor!!
                .putBoolean("com.valraren.gamesdk.pref.enablelog", enableLog)
            preferenceHelper!!.editor!!.commit()
        }
    }
}

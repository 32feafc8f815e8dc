/*
 * Sends app events to Firebase Analytics, the Facebook app-events logger, AppsFlyer and, through
 * NetworkHelperProvider's API, a tracking server and sendThinkingData. initialize stores the
 * application context and creates the three SDK handles in shared fields that the tracking methods
 * read. Most tracking methods dereference those fields with !!, so calling them before initialize
 * throws NullPointerException; the methods that reach trackEventWithValue check for null instead
 * and do nothing. The milestone, generic and retention methods branch on PreferenceHelper's
 * isFirebaseEnabled flag. When it is set, only AppsFlyer and Firebase get events, with SdkUtils
 * bundles, before an early return; otherwise Facebook, Firebase and the server get hand-built
 * bundles.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object AnalyticsLogger {
    /**
     * Every PreferenceHelper lookup below passes this field, so initialize must set it before any
     * tracking call that reads preferences.
     */
    @JvmField
    var appContext: Context? = null
    /**
     * Created by initializeTrackers; the !! dereferences in the tracking methods assume it is
     * already non-null.
     */
    @JvmField
    var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Created by initializeTrackers; trackEventWithValue uses it with ?., and every other method
     * here uses !!.
     */
    @JvmField
    var facebookLogger: AppEventsLogger? = null
    /**
     * AppsFlyer's shared instance; each method picks the context it hands to logEvent, which is
     * not always appContext.
     */
    @JvmField
    var appsFlyer: AppsFlyerLib? = null

    // Callers reach this object, its trackers and its methods under these names too.
    @get:JvmName("instanceOf")
    val instance: AnalyticsLogger
        get() = this

    /**
     * Kotlin would also give the instance getter the JVM name getInstance, so that getter is
     * renamed instanceOf and this function keeps that name for Java callers.
     */
    fun getInstance(): AnalyticsLogger = this

    /**
     * Renamed for Java because the getAnalytics function below already takes the JVM name this
     * getter would otherwise get.
     */
    @get:JvmName("analyticsOf")
    val analytics: FirebaseAnalytics?
        get() = firebaseAnalytics

    fun getAnalytics(): FirebaseAnalytics? = firebaseAnalytics

    val appsFlyerLib: AppsFlyerLib?
        get() = appsFlyer

    /**
     * The AppsFlyer dev key that SdkBootstrap stores once AppsFlyer has started, or null before.
     */
    val appsFlyerDevKey: String?
        get() = PreferenceHelper.getInstance(appContext)?.getAppsFlyerKey()?.ifEmpty { null }

    /**
     * Same as initialize, so a null context throws at the !! there.
     */
    fun init(context: Context?) = initialize(context)

    @JvmStatic
    fun trackScreen(activity: Activity?, screenName: String) = trackScreenView(activity, screenName)

    fun initialize(context: Context?) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held here; a null context throws NullPointerException.
        appContext = context!!.applicationContext
        initializeTrackers()
    }

    /**
     * Initialize tracker
     */
    @Synchronized
    fun initializeTrackers() {
        //Initialize each of the trackers used in the app.
        try {

            // Obtain the FirebaseAnalytics instance.
            firebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)

            //Track Facebook
            facebookLogger = AppEventsLogger.newLogger(appContext!!)

            //Track AppsFlyer
            appsFlyer = AppsFlyerLib.getInstance()

        } catch (ex: Exception) {
        }

    }

    @JvmStatic
    fun setUserAndRegistrationSource(registrationSource: String?, userId: String?) {
        // The Facebook user ID is set first, so a null userId throws here and leaves
        // registration_source unset; firebaseAnalytics must also be initialized.
        AppEventsLogger.setUserID(userId!!)
        firebaseAnalytics!!.setUserProperty("registration_source", registrationSource)
    }

    /**
     * Tracks a purchase.
     *
     * @param eventName The purchase event name.
     * @param itemId This could be the product SKU.
     * @param itemCategory The item's category.
     * @param value The price of the item.
     * @param currency The currency of the price.
     */
    @JvmStatic
    fun trackPurchase(eventName: String?, itemId: String?, itemCategory: String?, value: String?, currency: String?) {
        // firebase
        val bundlePayEvent = Bundle()
        // Only these four parameters reach Firebase's PURCHASE event, and nothing goes to Facebook
        // or AppsFlyer.
        bundlePayEvent.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundlePayEvent.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
        // value is parsed as decimal text: "4.99" becomes 4.99, while null becomes the text "null"
        // and, like any non-numeric text, throws NumberFormatException before anything is logged.
        bundlePayEvent.putDouble(FirebaseAnalytics.Param.VALUE, value.toString().toDouble())
        bundlePayEvent.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.PURCHASE, bundlePayEvent)
    }

    @JvmStatic
    fun trackLogin(method: String?) {
        // Facebook gets a custom fb_login event keyed by Firebase's METHOD constant; Firebase gets
        // its own LOGIN event from a separate bundle holding the same method.
        val webLoginBundle = Bundle()
        webLoginBundle.putString(FirebaseAnalytics.Param.METHOD, method)
        facebookLogger!!.logEvent("fb_login", webLoginBundle)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, method)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    /*
     * Tracks a screen view.
     */
    @JvmStatic
    fun trackScreenView(activity: Activity?, screenName: String) {
        // activity must be non-null, since setCurrentScreen dereferences it with !!; this log line
        // is written before that check can throw.
        Logger.log("Screen View recorded: $screenName")


        // Sent to Firebase's SELECT_CONTENT event with the screen name as item_id and the fixed
        // type "screen", after setCurrentScreen records the screen.
        val fbParam = Bundle()
        fbParam.putString("item_id", screenName)
        fbParam.putString("content_type", "screen")

        // firebase
        firebaseAnalytics!!.setCurrentScreen(activity!!, screenName, null)
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbParam)

        // Facebook gets a VIEWED_CONTENT event with the screen name under its content-type
        // parameter, so each call makes two Firebase calls and one Facebook event.
        val bundlePayEvent = Bundle()
        bundlePayEvent.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, screenName)

        //Tracking Facebook
        facebookLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundlePayEvent)
    }

    @JvmStatic
    fun trackRegistration(registrationVersion: Int, registrationMethod: String) {
        // Read once and put into the AppsFlyer values and, on the non-Firebase path, the Facebook
        // and Firebase bundles.
        val accountId = PreferenceHelper.getInstance(appContext)!!.accountId()

        // tracking appsflyer event
        var eventName = "af_complete_registration"
        // The same map goes with all three AppsFlyer events: af_complete_registration,
        // vtc_complete_registration and the new or old variant below.
        var eventValues: MutableMap<String, Any> = HashMap()
        eventValues[AFInAppEventParameterName.REGSITRATION_METHOD] = registrationMethod
        eventValues["account_id"] = accountId
        // AppsFlyer is handed the Facebook SDK's application context rather than appContext, so
        // this depends on that SDK holding a context.
        appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), eventName, eventValues)

        eventName = "vtc_complete_registration"
        appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), eventName, eventValues)

        // Declared outside the branch because the non-Firebase path fills them and the
        // version-specific events after the branch reuse them.
        val webRegistrationBundle = Bundle()
        val fbSignupBundle = Bundle()
        // With Firebase enabled, Firebase gets SdkUtils bundles without the method or account ID,
        // and the Facebook logger and tracking server are skipped.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {

            firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP,
                    SdkUtils.buildEventBundle(appContext, FirebaseAnalytics.Event.SIGN_UP, ""))

            // eventName still holds vtc_complete_registration, so Firebase gets sign_up followed
            // by that event.
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))

        } else {
            //Tracking facebook registration.
            fbSignupBundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod)
            fbSignupBundle.putString("account_id", accountId)
            facebookLogger!!.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, fbSignupBundle)

            //firebase
            webRegistrationBundle.putString(FirebaseAnalytics.Param.METHOD, registrationMethod)
            webRegistrationBundle.putString("account_id", accountId)
            firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, webRegistrationBundle)//sign_up tracking firebase;


            facebookLogger!!.logEvent(eventName, fbSignupBundle)
            firebaseAnalytics!!.logEvent(eventName, webRegistrationBundle)
            // The server and sendThinkingData get only the event name, an empty JSONObject and the
            // shared listeners; the method and account ID are not sent to them.
            NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                    errorListener(), false, null)
            val jsonObject = JSONObject()
            val api = NetworkHelperProvider.getApi()
            api!!.sendThinkingData(eventName, appContext, jsonObject)
        }

        // Version 1 counts as a new registration, any other as an old one.
        eventName = if (registrationVersion == 1) "vtc_complete_registration_new" else "vtc_complete_registration_old"
        // Example: registrationVersion 1 logs vtc_complete_registration_new, while 2 or 0 log
        // vtc_complete_registration_old, with the same AppsFlyer values as before.
        appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), eventName, eventValues)

        // Firebase-enabled calls stop after this Firebase event, so the empty bundles declared
        // before the first branch are never sent.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))
            return
        }

        // Reached only on the non-Firebase path, where the bundles were filled above, so the
        // variant carries the same method and account ID as vtc_complete_registration.
        facebookLogger!!.logEvent(eventName, fbSignupBundle)
        firebaseAnalytics!!.logEvent(eventName, webRegistrationBundle)
        NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                errorListener(), false, null)
        val jsonObject = JSONObject()
        val api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(eventName, appContext, jsonObject)

    }

    @JvmStatic
    fun trackTutorialComplete(character: String?, success: Boolean) {
        val webTutorialCompleteBundle = Bundle()
        val facebookTutorialCompleteBundle = Bundle()
        var eventName: String
        // Success goes in as the integer 1 or 0 beside the content ID; the Facebook and Firebase
        // bundles below repeat these values under their own keys.
        var eventValues: MutableMap<String, Any?> = HashMap()
        eventValues[AFInAppEventParameterName.CONTENT_ID] = character
        eventValues[AFInAppEventParameterName.SUCCESS] = if (success) 1 else 0

        // Each field comes from a fresh PreferenceHelper.getInstance(appContext) call, which must
        // return non-null or the !! throws.
        val accountId = PreferenceHelper.getInstance(appContext)!!.accountId()
        val serverId = PreferenceHelper.getInstance(appContext)!!.serverId()
        val roleId = PreferenceHelper.getInstance(appContext)!!.roleId()
        val roleName = PreferenceHelper.getInstance(appContext)!!.roleName()

        eventValues["account_id"] = accountId
        eventValues["server_id"] = serverId
        eventValues["role_id"] = roleId
        eventValues["role_name"] = roleName

        // AppsFlyer is skipped entirely when the Facebook SDK has no application context, since
        // that context is what its logEvent calls receive.
        if (FacebookSdk.getApplicationContext() != null) {
            eventName = AFInAppEventType.TUTORIAL_COMPLETION
            appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), eventName, eventValues)

            appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), "vtc_complete_tutorial", eventValues)
        }

        // Firebase-enabled calls send TUTORIAL_COMPLETE and vtc_complete_tutorial with bundles
        // built from SdkBootstrap's activity, then return before Facebook or the server see
        // anything.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {
            eventName = FirebaseAnalytics.Event.TUTORIAL_COMPLETE
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))

            eventName = "vtc_complete_tutorial"
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))
            return
        }

        facebookTutorialCompleteBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, character)
        // Facebook stores success as an int, while the Firebase bundle below stores it as a long;
        // both hold 1 for true and 0 for false.
        facebookTutorialCompleteBundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)

        facebookTutorialCompleteBundle.putString("account_id", accountId)
        facebookTutorialCompleteBundle.putString("server_id", serverId)
        facebookTutorialCompleteBundle.putString("role_id", roleId)
        facebookTutorialCompleteBundle.putString("role_name", roleName)

        //Track Facebook tutorial complete.
        eventName = AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL
        facebookLogger!!.logEvent(eventName, facebookTutorialCompleteBundle)

        eventName = "vtc_complete_tutorial"
        facebookLogger!!.logEvent(eventName, facebookTutorialCompleteBundle)


        //Track Firebase analytic tutorial complete
        webTutorialCompleteBundle.putString(FirebaseAnalytics.Param.CHARACTER, character)
        webTutorialCompleteBundle.putLong(FirebaseAnalytics.Param.SUCCESS, (if (success) 1 else 0).toLong())

        webTutorialCompleteBundle.putString("account_id", accountId)
        webTutorialCompleteBundle.putString("server_id", serverId)
        webTutorialCompleteBundle.putString("role_id", roleId)
        webTutorialCompleteBundle.putString("role_name", roleName)

        eventName = FirebaseAnalytics.Event.TUTORIAL_COMPLETE
        firebaseAnalytics!!.logEvent(eventName, webTutorialCompleteBundle)
        eventName = "vtc_complete_tutorial"
        firebaseAnalytics!!.logEvent(eventName, webTutorialCompleteBundle)


        // eventName was last set to vtc_complete_tutorial, so that is the name the server and
        // sendThinkingData receive, not TUTORIAL_COMPLETE.
        NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                errorListener(), false, null)
        var jsonObject = JSONObject()
        var api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(eventName, appContext, jsonObject)

    }

    @JvmStatic
    fun trackFirstLevelComplete(character: String?, success: Boolean) {
        val fbLevel1CompleteBundle = Bundle()
        val webLevel1CompleteBundle = Bundle()
        var eventName: String
        var eventValues: MutableMap<String, Any?> = HashMap()
        eventValues[AFInAppEventParameterName.CONTENT_ID] = character
        eventValues[AFInAppEventParameterName.SUCCESS] = if (success) 1 else 0

        val accountId = PreferenceHelper.getInstance(appContext)!!.accountId()
        val serverId = PreferenceHelper.getInstance(appContext)!!.serverId()
        val roleId = PreferenceHelper.getInstance(appContext)!!.roleId()
        val roleName = PreferenceHelper.getInstance(appContext)!!.roleName()

        eventValues["account_id"] = accountId
        eventValues["server_id"] = serverId
        eventValues["role_id"] = roleId
        eventValues["role_name"] = roleName

        // Unlike trackTutorialComplete, AppsFlyer is called without checking the Facebook SDK's
        // context, and only with vtc_complete_first_level.
        appsFlyer!!.logEvent(FacebookSdk.getApplicationContext(), "vtc_complete_first_level", eventValues)

        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {
            // On both paths Firebase receives its TUTORIAL_BEGIN event name first, then
            // vtc_complete_first_level.
            eventName = FirebaseAnalytics.Event.TUTORIAL_BEGIN
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))

            eventName = "vtc_complete_first_level"
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))
            return
        }

        fbLevel1CompleteBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, character)
        fbLevel1CompleteBundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)

        fbLevel1CompleteBundle.putString("account_id", accountId)
        fbLevel1CompleteBundle.putString("server_id", serverId)
        fbLevel1CompleteBundle.putString("role_id", roleId)
        fbLevel1CompleteBundle.putString("role_name", roleName)

        eventName = "vtc_complete_first_level"
        // Facebook only gets this custom event here, with no standard Facebook event beside it.
        facebookLogger!!.logEvent(eventName, fbLevel1CompleteBundle)

        webLevel1CompleteBundle.putString(FirebaseAnalytics.Param.CHARACTER, character)
        webLevel1CompleteBundle.putLong(FirebaseAnalytics.Param.SUCCESS, (if (success) 1 else 0).toLong())

        webLevel1CompleteBundle.putString("account_id", accountId)
        webLevel1CompleteBundle.putString("server_id", serverId)
        webLevel1CompleteBundle.putString("role_id", roleId)
        webLevel1CompleteBundle.putString("role_name", roleName)

        eventName = FirebaseAnalytics.Event.TUTORIAL_BEGIN
        firebaseAnalytics!!.logEvent(eventName, webLevel1CompleteBundle)
        eventName = "vtc_complete_first_level"
        firebaseAnalytics!!.logEvent(eventName, webLevel1CompleteBundle)

        // eventName holds vtc_complete_first_level again here, so the server sees that name.
        NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                errorListener(), false, null)
        val jsonObject = JSONObject()
        val api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(eventName, appContext, jsonObject)

    }

    @JvmStatic
    fun trackCompleteOverTutorial(character: String?, success: Boolean) {
        var eventName: String
        var eventValues: MutableMap<String, Any?> = HashMap()
        eventValues[AFInAppEventParameterName.CONTENT_ID] = character
        eventValues["af_success"] = if (success) 1 else 0

        val accountId = PreferenceHelper.getInstance(appContext)!!.accountId()
        val serverId = PreferenceHelper.getInstance(appContext)!!.serverId()
        val roleId = PreferenceHelper.getInstance(appContext)!!.roleId()
        val roleName = PreferenceHelper.getInstance(appContext)!!.roleName()

        eventValues["account_id"] = accountId
        eventValues["server_id"] = serverId
        eventValues["role_id"] = roleId
        eventValues["role_name"] = roleName

        eventName = "vtc_complete_over_tutorial"
        // This method passes appContext to AppsFlyer, where the other milestone methods pass the
        // Facebook SDK's context.
        appsFlyer!!.logEvent(appContext, eventName, eventValues)

        // Firebase-enabled calls log this one custom event with an SdkUtils bundle and return.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {

            eventName = "vtc_complete_over_tutorial"
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(SdkBootstrap.getActivity(), eventName, ""))
            return
        }

        // Built only on the non-Firebase path; the name stays vtc_complete_over_tutorial for
        // Facebook, Firebase and the server alike.
        val fbOverTutorialCompleteBundle = Bundle()
        fbOverTutorialCompleteBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, character)
        fbOverTutorialCompleteBundle.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)

        fbOverTutorialCompleteBundle.putString("account_id", accountId)
        fbOverTutorialCompleteBundle.putString("server_id", serverId)
        fbOverTutorialCompleteBundle.putString("role_id", roleId)
        fbOverTutorialCompleteBundle.putString("role_name", roleName)

        eventName = "vtc_complete_over_tutorial"
        facebookLogger!!.logEvent(eventName, fbOverTutorialCompleteBundle)

        //Track Firebase analytic tutorial complete
        val webOverTutorialCompleteBundle = Bundle()
        webOverTutorialCompleteBundle.putString(FirebaseAnalytics.Param.CHARACTER, character)
        webOverTutorialCompleteBundle.putLong(FirebaseAnalytics.Param.SUCCESS, (if (success) 1 else 0).toLong())

        webOverTutorialCompleteBundle.putString("account_id", accountId)
        webOverTutorialCompleteBundle.putString("server_id", serverId)
        webOverTutorialCompleteBundle.putString("role_id", roleId)
        webOverTutorialCompleteBundle.putString("role_name", roleName)

        eventName = "vtc_complete_over_tutorial"
        firebaseAnalytics!!.logEvent(eventName, webOverTutorialCompleteBundle)

        NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                errorListener(), false, null)
        val jsonObject = JSONObject()
        val api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(eventName, appContext, jsonObject)

    }

    /*
     * Tracks an event with provide category and actions applied.
     */
    @JvmStatic
    fun trackCategoryEvent(category: String, action: String, label: String) {
        // Passes a value of 0, which trackEventWithValue writes only into its log line.
        trackEventWithValue(category, action, label, 0)
    }

    @JvmStatic
    fun trackCategoryEvent(category: String, action: String, label: String, value: Long) = trackEventWithValue(category, action, label, value)

    /**
     * The API name fills the category slot, so an API result ends up as a Firebase SELECT_CONTENT
     * event with the API name as content type.
     */
    @JvmStatic
    fun trackApiResult(api: String, action: String, label: String) = trackCategoryEvent(api, action, label)

    @JvmStatic
    fun logEvent(category: String, action: String, label: String) = trackCategoryEvent(category, action, label)

    /**
     * Tracks an event by specific category and actions applied.
     */
    @JvmStatic
    fun trackEventWithValue(category: String, action: String, label: String, value: Long) {
        // Written even before initialize; the null checks below then make the rest of the call do
        // nothing instead of throwing.
        Logger.log("Event recorded:\n\tCategory: $category\tAction: $action\tLabel: $label\tValue: $value")

        if (appContext != null && firebaseAnalytics != null) {
            val bundlePayEvent = Bundle()
            // Example: category "shop", action "open", label "sword" gives Firebase item_id sword,
            // item_name open, content_type shop, and Facebook content ID sword with type shop;
            // action does not reach Facebook.
            bundlePayEvent.putString(FirebaseAnalytics.Param.ITEM_ID, label)
            bundlePayEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, action)
            bundlePayEvent.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category)

            // firebase
            firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundlePayEvent)

            // facebook
            val fbBundleEvent = Bundle()
            fbBundleEvent.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label)
            fbBundleEvent.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)

            //Tracking Facebook
            facebookLogger?.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, fbBundleEvent)
        }
    }

    //start tracking server
    @JvmStatic
    fun successListener(): Response.Listener<JSONObject> {
        // Each call returns a new listener that passes the server's reply to logServerResponse.
        return Response.Listener<JSONObject> { response -> logServerResponse(response) }
    }

    @JvmStatic
    fun errorListener(): Response.ErrorListener {
        // Each call returns a new listener that passes Volley errors to onVolleyError.
        return Response.ErrorListener { error -> onVolleyError(error) }
    }

    @JvmStatic
    fun logServerResponse(response: JSONObject?) {
        try {
            response!!.getInt("code")
            response.getString("message")
            response.getString("data")
        } catch (e: JSONException) {
        }
    }

    @JvmStatic
    fun onVolleyError(error: VolleyError?) {
        // Errors from the tracking server are ignored.
    }

    //end tracking server
    @JvmStatic
    fun trackGenericEvent(context: Context, event: String) {
        val eventName = event
        val fbGenericEventBundle = Bundle()
        // Both bundles stay empty, so on the non-Firebase path Facebook and Firebase get the bare
        // event name.
        val webGenericEventBundle = Bundle()

        //appsflyer
        appsFlyer!!.logEvent(context, eventName, null)

        // The flag is read through appContext, not the context argument, so initialize must have
        // run even though a context is passed in.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {

            // The SdkUtils bundle is built from the caller's context here rather than
            // SdkBootstrap's activity.
            firebaseAnalytics!!.logEvent(eventName,
                    SdkUtils.buildEventBundle(context, eventName, ""))
            return
        }

        //facebook
        facebookLogger!!.logEvent(eventName, fbGenericEventBundle)

        //firebase
        firebaseAnalytics!!.logEvent(eventName, webGenericEventBundle)

        //tracking server
        NetworkHelperProvider.getApi()!!.sendTrackingEvent(eventName, successListener(),
                errorListener(), false, null)
        // sendThinkingData receives the caller's context here, where the milestone methods pass
        // appContext.
        val jsonObject = JSONObject()
        val api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(eventName, context, jsonObject)
    }

    @JvmStatic
    fun trackRetentionEvent(context: Context, event: String) {
        // Follows trackGenericEvent step for step; only the Firebase-enabled branch differs, in
        // the key used to build its bundle.
        val fbRetentionEventBundle = Bundle()
        val webRetentionEventBundle = Bundle()

        //appsflyer
        appsFlyer!!.logEvent(context, event, null)

        // Retention users get the bundle built for the "vtc_user_retention" key.
        if (PreferenceHelper.getInstance(appContext)!!.isFirebaseEnabled) {
            firebaseAnalytics!!.logEvent(event,
                    SdkUtils.buildEventBundle(context, "vtc_user_retention", ""))
            return
        }

        //facebook
        facebookLogger!!.logEvent(event, fbRetentionEventBundle)

        //firebase
        firebaseAnalytics!!.logEvent(event, webRetentionEventBundle)

        //tracking server
        NetworkHelperProvider.getApi()!!.sendTrackingEvent(event, successListener(),
                errorListener(), false, null)
        val jsonObject = JSONObject()
        val api = NetworkHelperProvider.getApi()
        api!!.sendThinkingData(event, context, jsonObject)
    }
}

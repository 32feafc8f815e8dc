/*
 * Hands each activity's launch intent to SplayApplication.dispatchDeepLink. This happens on
 * creation with the flag true, and on resume with the flag false only while the application's
 * deepLinkHandled is false. The application must be non-null, because both callbacks dereference
 * it.
 */
package com.brileren.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.valraren.gamesdk.SplayApplication

class SplayActivityLifecycleCallbacks(
        private val application: SplayApplication?
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        application!!.tag
        SplayApplication.dispatchDeepLink(application, activity.intent, activity, true)
    }

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        application!!.tag
        // Resume keeps retrying the dispatch until the application reports the deep link as
        // handled.
        if (!application.deepLinkHandled) {
            SplayApplication.dispatchDeepLink(application, activity.intent, activity, false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

}

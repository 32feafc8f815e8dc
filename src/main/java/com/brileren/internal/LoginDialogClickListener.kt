/*
 * Tells the two dialog buttons apart by view id and logs a different analytics label for each. The
 * OK path first starts AuthenActivity with the fast-login flag and then broadcasts. The guest path
 * broadcasts first and then reports login success with the session's user name. Both paths read
 * SplayGameSDK.currentActivity with !!, so a click when there is no current activity throws.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R

/**
 * Handles both buttons of the guest-account dialog. Both buttons broadcast
 * "com.brileren.login.success" carrying this session.
 */
class LoginDialogClickListener : ClickCallback {
    /**
     * Session given at construction. The same object goes under the user extra in each broadcast.
     */
    val mSession: SplaySession

    constructor(session: SplaySession) {
        mSession = session
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                AnalyticsLogger
                    .trackEventWithValue("guest_account_dialog", "click", "ok", 0L)

                val context: Activity = SplayGameSDK.currentActivity!!
                context.startActivity(Intent(context, AuthenActivity::class.java).apply {
                    putExtras(Bundle().apply {
                        // This flag sends AuthenActivity down its fast-login path. The broadcast
                        // below is sent as soon as startActivity returns, not after that activity
                        // finishes.
                        putBoolean("com.valraren.gamesdk.create.fast_login", true)
                    })
                })

                val intent = Intent("com.brileren.login.success").apply {
                    putExtras(Bundle().apply {
                        putParcelable("com.valraren.gamesdk.user", mSession)
                    })
                }
                LocalBroadcastManager.getInstance(SplayGameSDK.currentActivity!!)
                    .sendBroadcast(intent)
            }
            R.id.btn_guest_login -> {
                AnalyticsLogger
                    .trackEventWithValue("guest_account_dialog", "click", "cancel", 0L)

                val intent = Intent("com.brileren.login.success").apply {
                    putExtras(Bundle().apply {
                        putParcelable("com.valraren.gamesdk.user", mSession)
                    })
                }
                LocalBroadcastManager.getInstance(SplayGameSDK.currentActivity!!)
                    .sendBroadcast(intent)

                SdkUtils.onLoginSuccess(
                    SplayGameSDK.currentActivity,
                    mSession.userName
                )
            }
        }
    }
}

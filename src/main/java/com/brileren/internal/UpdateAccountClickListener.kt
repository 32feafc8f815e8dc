/*
 * Handles clicks in an update-account dialog for a session that already exists. Both handled
 * buttons log an analytics event and send a local login-success broadcast that carries the session
 * under the user key. OK first opens a web page in a browser and afterwards records the login
 * success.
 */
package com.brileren.internal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R

class UpdateAccountClickListener(private val session: SplaySession): ClickCallback {

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.btn_ok -> {

                AnalyticsLogger.trackEventWithValue("update_account_dialog", "click", "ok", 0)
                // If no activity can handle the view intent, startActivity throws. The broadcast
                // and success tracking are then skipped, so OK sends the broadcast only after the
                // browser launch succeeds.
                try {
                    // open the browser
                    val openBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("http://wallet.example"))
                    SplayGameSDK.getCurrentActivity()!!.startActivity(openBrowser)

                    val i = Intent("com.brileren.login.success")
                    val bundle = Bundle()
                    bundle.putParcelable("com.valraren.gamesdk.user", session)
                    i.putExtras(bundle)
                    LocalBroadcastManager.getInstance(SplayGameSDK.getCurrentActivity()!!).sendBroadcast(i)

                    // track login success
                    SdkUtils.onLoginSuccess(SplayGameSDK.getCurrentActivity(), session.userName)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                }
            }
            // Unlike OK, this path sends the broadcast without opening the browser or calling the
            // login-success tracker.
            R.id.btn_guest_login -> {
                // login immediately
                AnalyticsLogger.trackEventWithValue("update_account_dialog", "click", "cancel", 0)
                val intent = Intent("com.brileren.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", session)
                intent.putExtras(bundle)
                // send broadcast
                LocalBroadcastManager.getInstance(SplayGameSDK.getCurrentActivity()!!).sendBroadcast(intent)
            }
        }
    }
}

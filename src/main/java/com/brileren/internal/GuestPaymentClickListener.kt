/*
 * Handles clicks in a guest-account payment dialog: each button id logs an analytics event, and
 * only OK also opens AuthenActivity on the guest registration fragment.
 */
package com.brileren.internal

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.splay.R

class GuestPaymentClickListener : ClickCallback {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                AnalyticsLogger.trackEventWithValue("guest_account_payment_dialog", "click", "ok", 0L)
                // Go to guest register
                val intent = Intent(SplayGameSDK.currentActivity, AuthenActivity::class.java)
                val b = Bundle()
                // AuthenActivity reads this key to choose which fragment to show.
                b.putString("fragment_name", "frag_guest_register")
                // If AuthenActivity is already in the task, activities above it are cleared
                // instead of stacking another copy.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(b)
                // Throws NullPointerException if no current activity is set.
                SplayGameSDK.currentActivity!!.startActivity(intent)
            }
            // This button is logged as "cancel" and does nothing else.
            R.id.btn_guest_login -> {
                AnalyticsLogger.trackEventWithValue("guest_account_payment_dialog", "click", "cancel", 0L)
            }
        }
    }
}

package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import com.onesignal.OneSignal

/**
 * The work that LevelTagTask, TotalMoneyTagTask, AdsIdTask and OneSignalEmailTask run off the
 * main thread: the player's attributes go to OneSignal, the push service SplayApplication starts,
 * as tags of the OneSignal user linked to the stored account, so push campaigns can target them.
 * Before OneSignal is started these calls throw, and the tasks drop that.
 */
object OneSignalUser {
    /**
     * Links the OneSignal user to the stored account id. With no stored account nothing is linked.
     */
    @JvmStatic
    fun linkStoredAccount(context: Context) {
        val accountId = PreferenceHelper.getInstance(context)?.userId
        if (!TextUtils.isEmpty(accountId)) {
            OneSignal.login(accountId!!)
        }
    }

    /**
     * The level the player reached (SplayGameSDK.trackLevelAchieved).
     */
    @JvmStatic
    fun tagLevel(context: Context, level: Int) {
        linkStoredAccount(context)
        OneSignal.User.addTag("level", level.toString())
    }

    /**
     * The player's total spend and when it was sent, in Unix seconds
     * (SplayGameSDK.sendTotalMoneyPurchaseOfUser).
     */
    @JvmStatic
    fun tagTotalMoney(context: Context, totalMoney: Long, time: Long) {
        linkStoredAccount(context)
        OneSignal.User.addTags(mapOf("total_money" to totalMoney.toString(), "total_money_time" to time.toString()))
    }

    /**
     * Adds the stored e-mail as the player's e-mail channel, tagged with its type, trying up to
     * retry times while OneSignal refuses it.
     */
    @JvmStatic
    fun addStoredEmail(context: Context, retry: Int, type: Int) {
        val email = PreferenceHelper.getInstance(context)?.email
        if (TextUtils.isEmpty(email)) return
        linkStoredAccount(context)
        var attempt = 0
        while (true) {
            try {
                OneSignal.User.addEmail(email!!)
                OneSignal.User.addTag("email_type", type.toString())
                return
            } catch (e: Exception) {
                attempt++
                if (attempt >= retry) throw e
            }
        }
    }
}

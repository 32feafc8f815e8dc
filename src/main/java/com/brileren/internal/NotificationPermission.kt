package com.brileren.internal

import com.onesignal.OneSignal

/**
 * The step after OneSignal.initWithContext, which SplayApplication runs on an IO coroutine: asks
 * the player for the notification permission that push needs. A refusal is not asked again
 * through the system settings.
 */
suspend fun requestNotificationPermission() {
    OneSignal.Notifications.requestPermission(false)
}

package com.valraren.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * An example game host: the part a game plays and no more. It starts the SDK with its keys, asks
 * for the login form (unless started with [EXTRA_SHOW_LOGIN] false), hands activity results to the
 * SDK, and logs the SDK's broadcasts.
 */
class ExampleGameActivity : Activity() {

    /** Every SDK broadcast received, in order, as "action extras". */
    val received = ArrayList<String>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val line = intent.action + " " + (intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: "{}")
            received.add(line)
            Log.i(TAG, "broadcast $line")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        BROADCASTS.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        SplayGameSDK.init(this, SANDBOX_API_KEY, API_KEY)
        if (intent.getBooleanExtra(EXTRA_SHOW_LOGIN, true)) {
            SplayGameSDK.getInstance().showLoginForm()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    companion object {
        const val TAG = "ExampleGame"
        const val API_KEY = "example-api-key"
        const val SANDBOX_API_KEY = "example-sandbox-key"
        const val EXTRA_SHOW_LOGIN = "show_login"

        /** The broadcasts through which the SDK tells the game its results. */
        val BROADCASTS = listOf(
            "com.brileren.login.success", "com.brileren.login.cancel", "com.brileren.logout.success",
            "com.brileren.logout.error", "com.brileren.purchase.finished"
        )
    }
}

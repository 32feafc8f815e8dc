package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession

/**
 * The user-info request behind UserInfoListener failed to reach the server. It ends as a failed
 * answer does there: the loading dialog closes and the failure is tracked; nothing is broadcast.
 */
class UserInfoErrorListener internal constructor(private val gameSdk: SplayGameSDK, session: SplaySession) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        gameSdk.closeDialog()
        gameSdk.trackConnectionError("api_user_info", error)
    }
}

/*
 * Builds a SplaySession from a login response, reading the fields from a nested "data" object when
 * there is one. access_token, expires_in and user_id are required. A missing field, an empty or
 * "null" user id, or a hash that does not match returns null instead of a session.
 */
package com.brileren.internal

import android.text.TextUtils
import com.valraren.gamesdk.models.SplaySession
import org.json.JSONException
import org.json.JSONObject

object SplaySessionParser {
    @JvmStatic
    fun parseSession(data: JSONObject): SplaySession? {
        try {
            var dataObj = data

            // Handles both a wrapped response and a bare data object.
            if (dataObj.has("data")) {
                dataObj = dataObj.getJSONObject("data")
            }

            val splaySession = SplaySession()
            val accessToken = dataObj.getString("access_token")
            // A missing refresh token or username becomes an empty string, and that empty string
            // also goes into the hash input.
            var refreshToken = if (dataObj.has("refresh_token")) dataObj.getString("refresh_token") else ""
            val expireDate = dataObj.getString("expires_in")
            if (dataObj.has("age")) splaySession.age =
                dataObj.getInt("age")
            var username = if (dataObj.has("username")) dataObj.getString("username") else ""
            if (dataObj.has("username")) {
                val name = dataObj.getString("username")
                // Names with this prefix set accountType 1 and other names set 0. Without a
                // username, accountType is not set.
                if (name.startsWith("_fastlogin_")) {
                    splaySession.accountType = 1
                } else {
                    splaySession.accountType = 0
                }
            }

            val userId = dataObj.getString("user_id")
            // getString returns a JSON null as the text "null", so that value is rejected along
            // with an empty id.
            if ("null" == userId || TextUtils.isEmpty(userId)) {
                return null
            }

            if (dataObj.has("email")) splaySession.email =
                dataObj.getString("email")
            splaySession.accessToken = accessToken
            splaySession.refreshToken = refreshToken
            splaySession.expireDate = expireDate
            splaySession.userId = userId
            splaySession.userName = username

            if (dataObj.has("hash")) {
                val hash = dataObj.getString("hash")
                // The input is the fields joined in this fixed order: token "a", expiry "3600",
                // refresh "", id "7" and username "" give "a36007". With no hash field, the
                // session is returned without this check.
                val input = accessToken + expireDate + refreshToken + userId + username
                val md5 = SdkUtils.md5Hex(input)
                if (!TextUtils.equals(hash, md5)) {
                    return null
                }
            }
            return splaySession
        } catch (e: JSONException) {
            e.printStackTrace()
            // A response missing a session field gives no session, as a missing user id does
            return null
        }
    }
}

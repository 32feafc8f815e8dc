package com.brileren.internal

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the get_user_info_by_name answer: user id, user name, the email and mobile masked for
 * showing (maskedEmail, maskedMobile) and in full (email, phoneNumber), and whether the account has a
 * password.
 */
object UserInfoParser {
    /**
     * The user may sit in "data" or at the top level. Without a "username" there is no user and
     * null comes back; the other fields read as "" (false for has_password) when missing.
     */
    @JvmStatic
    fun parse(json: JSONObject): UserInfo? {
        return try {
            val data = if (json.has("data")) json.getJSONObject("data") else json
            val user = UserInfo()
            user.userId = data.optString("user_id")
            user.userName = data.getString("username")
            user.maskedEmail = data.optString("email_hide")
            user.maskedMobile = data.optString("mobile_hide")
            user.email = data.optString("email")
            user.phoneNumber = data.optString("mobile")
            user.hasPassword = data.optBoolean("has_password")
            user
        } catch (e: JSONException) {
            null
        }
    }
}

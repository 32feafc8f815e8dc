/*
 * Carries the logged-in session as a Parcelable, and reads it from JSON through
 * SplaySessionParser. The Parcel constructor and writeToParcel move six strings and then two ints
 * in one fixed order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import com.brileren.internal.SplaySessionParser
import org.json.JSONObject

/**
 * The logged-in user's session, handed to the game with the login-success broadcast.
 * accountType is 1 for a guest (fast-login) account and 0 for any other.
 */
class SplaySession() : Parcelable {
    var accessToken: String? = null
    var refreshToken: String? = null
    var expireDate: String? = null
    var userId: String? = null
    var userName: String? = null
    var email: String? = null
    var age = 0
    var accountType = 0

    /**
     * Reads must follow writeToParcel's order exactly. All six leading values are strings, so
     * swapping two reads would silently swap their values rather than fail.
     */
    constructor(parcel: Parcel) : this() {
        accessToken = parcel.readString()
        refreshToken = parcel.readString()
        expireDate = parcel.readString()
        userId = parcel.readString()
        userName = parcel.readString()
        email = parcel.readString()
        // The two ints come after the strings on both sides, so a guest's accountType of 1
        // survives the round trip.
        age = parcel.readInt()
        accountType = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken)
        dest.writeString(refreshToken)
        dest.writeString(expireDate)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeString(email)
        dest.writeInt(age)
        dest.writeInt(accountType)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplaySession> {
            override fun createFromParcel(parcel: Parcel) = SplaySession(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SplaySession>(size)
        }

        /** Reads a session from a login or register answer; see SplaySessionParser. */
        @JvmStatic
        fun parseSession(json: JSONObject): SplaySession? = SplaySessionParser.parseSession(json)

        /**
         * Behaves the same as parseSession: both lead to SplaySessionParser.parseSession, so
         * either gives null wherever that parser does.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): SplaySession? = SplaySessionParser.parseSession(json)
    }
}

/*
 * Holds account fields that can be passed between Android components as a Parcelable.
 * writeToParcel writes eight strings and then four bytes, and the Parcel constructor reads them
 * back in that same order. Each nullable Boolean is stored as one byte: 2 for null, 1 for true and
 * 0 for false.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

class UserInfo : Parcelable {

    var userId: String? = null
    var userName: String? = null
    var maskedEmail: String? = null
    var maskedMobile: String? = null
    var email: String? = null
    var phoneNumber: String? = null
    var seventhText: String? = null
    var eighthText: String? = null
    var hasPassword: Boolean? = null
    var vibrateEnabled: Boolean? = null
    /**
     * These two start as false, while hasPassword and vibrateEnabled start as null.
     */
    var notifyEnabled: Boolean? = false
    var autoStart: Boolean? = false

    constructor() {}

    /**
     * Reads must follow the exact order of writeToParcel, so a new field has to go in the same
     * position in both methods or every later value is read from the wrong slot.
     */
    constructor(p: Parcel) {
        userId = p.readString()
        userName = p.readString()
        maskedEmail = p.readString()
        maskedMobile = p.readString()
        email = p.readString()
        phoneNumber = p.readString()
        seventhText = p.readString()
        eighthText = p.readString()
        val b1 = p.readByte()
        // A byte of 2 gives null, 0 gives false, and any other value gives true.
        hasPassword = if (b1 == 2.toByte()) null else b1 != 0.toByte()
        val b2 = p.readByte()
        vibrateEnabled = if (b2 == 2.toByte()) null else b2 != 0.toByte()
        val b3 = p.readByte()
        notifyEnabled = if (b3 == 2.toByte()) null else b3 != 0.toByte()
        val b4 = p.readByte()
        autoStart = if (b4 == 2.toByte()) null else b4 != 0.toByte()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(userId)
        out.writeString(userName)
        out.writeString(maskedEmail)
        out.writeString(maskedMobile)
        out.writeString(email)
        out.writeString(phoneNumber)
        out.writeString(seventhText)
        out.writeString(eighthText)
        // For example, a null hasPassword writes 2 and a false one writes 0, and the constructor
        // turns those back into null and false.
        out.writeByte(if (hasPassword == null) 2.toByte() else if (hasPassword!!) 1.toByte() else 0.toByte())
        out.writeByte(if (vibrateEnabled == null) 2.toByte() else if (vibrateEnabled!!) 1.toByte() else 0.toByte())
        out.writeByte(if (notifyEnabled == null) 2.toByte() else if (notifyEnabled!!) 1.toByte() else 0.toByte())
        out.writeByte(if (autoStart == null) 2.toByte() else if (autoStart!!) 1.toByte() else 0.toByte())
    }

    /**
     * Returns 0 because no special contents, such as file descriptors, are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /** Creator dùng để tái tạo đối tượng từ Parcel. */
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = UserInfoCreator()
    }
}

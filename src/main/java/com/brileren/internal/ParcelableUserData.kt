package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

class ParcelableUserData() : Parcelable {
    var accountId: String? = null
    var accountName: String? = null

    var firstItems: ArrayList<ConfigPayload>? = null
    var secondItems: ArrayList<InAppProduct>? = null

    /**
     * Read order must match writeToParcel: two strings, then for each list a flag byte (1 means
     * present) followed by the list.
     */
    constructor(parcel: Parcel) : this() {
        accountId = parcel.readString()
        accountName = parcel.readString()
        if (parcel.readByte().toInt() == 1) {
            firstItems = java.util.ArrayList()
            parcel.readList(firstItems as List<*>, ConfigPayload::class.java.classLoader)
        } else {
            firstItems = null
        }
        if (parcel.readByte().toInt() == 1) {
            secondItems = java.util.ArrayList()
            parcel.readList(secondItems as List<*>, InAppProduct::class.java.classLoader)
        } else {
            secondItems = null
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountId)
        parcel.writeString(accountName)
        // A 0 byte marks a null list, so the reader restores null rather than an empty list.
        if (firstItems == null) {
            parcel.writeByte(0.toByte())
        } else {
            parcel.writeByte(1.toByte())
            parcel.writeList(firstItems)
        }
        if (secondItems == null) {
            parcel.writeByte(0.toByte())
        } else {
            parcel.writeByte(1.toByte())
            parcel.writeList(secondItems)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ParcelableUserData> = UserInfoCreator()
    }
}

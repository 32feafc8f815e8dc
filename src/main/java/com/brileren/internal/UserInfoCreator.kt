package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a ParcelableUserData from a Parcel. */
class UserInfoCreator : Parcelable.Creator<ParcelableUserData> {
    override fun createFromParcel(parcel: Parcel): ParcelableUserData = ParcelableUserData(parcel)

    override fun newArray(size: Int): Array<ParcelableUserData?> = arrayOfNulls(size)
}

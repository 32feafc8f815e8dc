/*
 * Rebuilds UserInfo objects from parcels through the Parcel constructor, which reads fields in
 * write order.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a UserInfo from a Parcel. */
class UserInfoCreator : Parcelable.Creator<UserInfo> {
    override fun createFromParcel(parcel: Parcel): UserInfo = UserInfo(parcel)

    override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
}

package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a ConfigPayload from a Parcel. */
class ConfigPayloadCreator : Parcelable.Creator<ConfigPayload> {
    override fun createFromParcel(parcel: Parcel): ConfigPayload = ConfigPayload(parcel)

    override fun newArray(size: Int): Array<ConfigPayload?> = arrayOfNulls(size)
}

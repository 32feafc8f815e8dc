package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a ConfigParcel from a Parcel. */
class ConfigParcelCreator : Parcelable.Creator<ConfigParcel> {
    override fun createFromParcel(parcel: Parcel): ConfigParcel = ConfigParcel(parcel)

    override fun newArray(size: Int): Array<ConfigParcel?> = arrayOfNulls(size)
}

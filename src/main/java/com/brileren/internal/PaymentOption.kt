/*
 * Holds a payment option's label, purchase token and optional list of PaymentAmount entries, and
 * carries them across a Parcel. writeToParcel writes the two strings, then a flag byte (0 for null
 * entries, 1 otherwise), then the list. The Parcel constructor reads them back in that same order,
 * so both must change together.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

class PaymentOption() : Parcelable {
    var label: String? = null
    var purchaseToken: String? = null
    var entries: ArrayList<PaymentAmount>? = null

    constructor(input: Parcel) : this() {
        label = input.readString()
        purchaseToken = input.readString()
        if (input.readByte().toInt() == 1) {
            entries = ArrayList()
            input.readList(entries!!, PaymentAmount::class.java.classLoader)
        } else {
            entries = null
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeString(purchaseToken)
        if (entries == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(entries)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PaymentOption> = PaymentOptionCreator()
    }
}

/*
 * Flattens a payment method into a Parcel and rebuilds it from one: the method and notice strings,
 * then the options and in-app product lists, each written after a flag byte that is 1 when the
 * list is present and 0 when it is null.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

class PaymentMethod() : Parcelable {
    var method: String? = null
    var notice: String? = null

    var options: ArrayList<PaymentOption>? = null
    var inAppProducts: ArrayList<InAppProduct>? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a mismatch would
     * shift every later value.
     */
    constructor(parcel: Parcel) : this() {
        method = parcel.readString()
        notice = parcel.readString()
        if (parcel.readByte().toInt() == 1) {
            options = java.util.ArrayList()
            parcel.readList(options as List<*>, PaymentOption::class.java.classLoader)
        } else {
            options = null
        }
        if (parcel.readByte().toInt() == 1) {
            inAppProducts = java.util.ArrayList()
            parcel.readList(inAppProducts as List<*>, InAppProduct::class.java.classLoader)
        } else {
            inAppProducts = null
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(method)
        parcel.writeString(notice)
        // The flag lets the reader leave the list null instead of creating one for readList to
        // fill.
        if (options == null) {
            parcel.writeByte(0.toByte())
        } else {
            parcel.writeByte(1.toByte())
            parcel.writeList(options)
        }
        if (inAppProducts == null) {
            parcel.writeByte(0.toByte())
        } else {
            parcel.writeByte(1.toByte())
            parcel.writeList(inAppProducts)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PaymentMethod> = PaymentMethodCreator()
    }
}

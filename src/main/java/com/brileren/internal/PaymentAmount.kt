package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * One amount option of a payment method: what is paid, the game currency it gives and the
 * promotion on top. PaymentOption holds these as its entries.
 */
class PaymentAmount() : Parcelable {
    var amount = 0.0
    var gameCurrency = 0.0
    var promotion = 0.0

    constructor(parcel: Parcel) : this() {
        amount = parcel.readDouble()
        gameCurrency = parcel.readDouble()
        promotion = parcel.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeDouble(gameCurrency)
        dest.writeDouble(promotion)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentAmount> {
            override fun createFromParcel(parcel: Parcel) = PaymentAmount(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PaymentAmount>(size)
        }
    }
}

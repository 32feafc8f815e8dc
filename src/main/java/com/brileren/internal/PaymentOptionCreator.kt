/*
 * PaymentOption.CREATOR points here; createFromParcel leaves all field reading to PaymentOption's
 * Parcel constructor.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a PaymentOption from a Parcel. */
class PaymentOptionCreator : Parcelable.Creator<PaymentOption> {
    override fun createFromParcel(parcel: Parcel): PaymentOption = PaymentOption(parcel)

    /**
     * Every array slot starts null.
     */
    override fun newArray(size: Int): Array<PaymentOption?> = arrayOfNulls(size)
}

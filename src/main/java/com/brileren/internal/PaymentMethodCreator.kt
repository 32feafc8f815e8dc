/*
 * PaymentMethod.CREATOR points here, so unparcelling a PaymentMethod or its array runs these two
 * methods.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/** Rebuilds a PaymentMethod from a Parcel. */
class PaymentMethodCreator : Parcelable.Creator<PaymentMethod> {
    override fun createFromParcel(parcel: Parcel): PaymentMethod = PaymentMethod(parcel)

    /**
     * Slots start null.
     */
    override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
}

/*
 * Carries one product's store id, price, currency amount and promotion between Android components
 * as a Parcel; the Parcel constructor must read the four fields in the order writeToParcel writes
 * them.
 */
package com.brileren.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * A Google Play in-app product from the server's product list, with the game currency it gives.
 */
class InAppProduct() : Parcelable {
    var productId: String? = null
    var price: String? = null
    var gameCurrency = 0.0
    var promotion = 0.0

    constructor(parcel: Parcel) : this() {
        productId = parcel.readString()
        price = parcel.readString()
        gameCurrency = parcel.readDouble()
        promotion = parcel.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(price)
        dest.writeDouble(gameCurrency)
        dest.writeDouble(promotion)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InAppProduct> {
            override fun createFromParcel(parcel: Parcel) = InAppProduct(parcel)
            override fun newArray(size: Int) = arrayOfNulls<InAppProduct>(size)
        }
    }
}

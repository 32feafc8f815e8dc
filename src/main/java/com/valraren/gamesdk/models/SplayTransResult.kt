package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * One purchase as the server logged it: the product, the transaction id, its currency and amount,
 * and when it was bought.
 */
class SplayTransResult() : Parcelable {
    var productId: String? = null
    var transactionId: String? = null
    var currency: String? = null
    var amount: String? = null
    var purchaseTime: String? = null

    constructor(parcel: Parcel) : this() {
        productId = parcel.readString()
        transactionId = parcel.readString()
        currency = parcel.readString()
        amount = parcel.readString()
        purchaseTime = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(transactionId)
        dest.writeString(currency)
        dest.writeString(amount)
        dest.writeString(purchaseTime)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplayTransResult> {
            override fun createFromParcel(parcel: Parcel) = SplayTransResult(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SplayTransResult>(size)
        }

        /**
         * The purchase may sit in a "data" object or at the top level. Missing fields read as "";
         * numbers (amount, purchaseTime) come back as their text.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): SplayTransResult {
            val data = json.optJSONObject("data") ?: json
            val result = SplayTransResult()
            result.productId = data.optString("productId")
            result.transactionId = data.optString("transactionId")
            result.currency = data.optString("currency")
            result.amount = data.optString("amount")
            result.purchaseTime = data.optString("purchaseTime")
            return result
        }
    }
}

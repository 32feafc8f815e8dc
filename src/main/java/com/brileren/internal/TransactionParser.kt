package com.brileren.internal

import com.valraren.gamesdk.models.SplayTransResult
import org.json.JSONObject

/**
 * Reads the purchase log of ads/v1/lpm: "data" is an array of purchases, each read as a
 * SplayTransResult.
 */
object TransactionParser {
    /**
     * No "data" means no purchases (an empty list); a "data" that is not an array gives null.
     * Entries that are not objects or have no transactionId are skipped, so the last record always
     * has an id to save back.
     */
    @JvmStatic
    fun parseTransactions(json: JSONObject): ArrayList<SplayTransResult>? {
        val records = ArrayList<SplayTransResult>()
        if (!json.has("data")) return records
        val data = json.optJSONArray("data") ?: return null
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val record = SplayTransResult.fromJson(item)
            if (!record.transactionId.isNullOrEmpty()) {
                records.add(record)
            }
        }
        return records
    }
}

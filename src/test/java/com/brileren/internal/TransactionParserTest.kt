/*
 * Feeds hand-written server answers to TransactionParser.parseTransactions and
 * SplayTransResult.fromJson and checks the fields that come out. The parser is expected to keep
 * only object entries that have a transactionId, and to turn numeric amounts and times into
 * strings. It returns an empty list when "data" is absent and null when "data" is not an array.
 * fromJson reads its fields from the nested "data" object and falls back to an empty currency.
 */
package com.brileren.internal

import com.valraren.gamesdk.models.SplayTransResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionParserTest {

    @Test
    fun purchaseLogRecords() {
        // Four entries: a complete one, one with no transactionId, a bare string, and one whose
        // amount and time are already strings. Only the first and last are kept.
        val records = TransactionParser.parseTransactions(JSONObject(
            """{"code":0,"data":[
            {"productId":"gem_100","transactionId":"GPA.1","currency":"USD","amount":0.99,"purchaseTime":1700000000},
            {"productId":"gem_200","currency":"USD","amount":1.99},
            "junk",
            {"productId":"gem_500","transactionId":"GPA.3","currency":"USD","amount":"4.99","purchaseTime":"1700000100"}]}"""
        ))!!
        assertEquals(listOf("GPA.1", "GPA.3"), records.map { it.transactionId })
        // The number 0.99 becomes the text "0.99", and the numeric purchaseTime becomes its digits
        // as text.
        assertEquals("0.99", records[0].amount)
        assertEquals("1700000000", records[0].purchaseTime)
        assertEquals("gem_500", records[1].productId)
    }

    @Test
    fun noDataIsNoPurchasesAndBadDataIsNull() {
        // No "data" key is read as no purchases, so the result is an empty list rather than null.
        assertTrue(TransactionParser.parseTransactions(JSONObject("""{"code":0}"""))!!.isEmpty())
        assertNull(TransactionParser.parseTransactions(JSONObject("""{"code":0,"data":"none"}""")))
    }

    @Test
    fun inAppResultFromTheDataObject() {
        // The integer amount 100 comes back as "100", and the missing currency becomes an empty
        // string, not null.
        val result = SplayTransResult.fromJson(JSONObject(
            """{"status":true,"error_code":0,"data":{"productId":"gem_100","transactionId":"GPA.9","amount":100}}"""
        ))
        assertEquals("GPA.9", result.transactionId)
        assertEquals("100", result.amount)
        assertEquals("", result.currency)
    }
}

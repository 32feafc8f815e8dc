/*
 * Feeds hand-built JSON to JsonDataParser and checks what each reader keeps. It covers banners
 * filtered by type, only the first ten ranking rows, server lists with a leading all entry, news
 * detail read whole or dropped, and values from tracking settings.
 */
package com.brileren.internal

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonDataParserTest {

    /**
     * Builds a banner with every field. destination_url is the id as text, so link can be checked
     * against it.
     */
    private fun banner(id: Int, type: String) =
        """{"type":"$type","id":$id,"title":"T$id","image_url":"https://img/$id.png",
        "destination_url":"$id","sort":1,"url_open_type":"web-view"}"""

    @Test
    fun bannersAreKeptByTypeUntilAnEntryWithoutType() {
        // Entry 4 has no type, and reading is expected to stop there. So banner 5 is left out even
        // though it is a popup.
        val json = JSONObject("""{"data":[${banner(1, "popup")},${banner(2, "trigger-banner")},
            ${banner(3, "popup")},{"id":4},${banner(5, "popup")}]}""")
        val popups = JsonDataParser.parseBanners("popup", json)
        // Before the untyped entry, only 1 and 3 are popups; 2 is a trigger-banner.
        assertEquals(listOf(1, 3), popups.map { it.id })
        assertEquals("https://img/3.png", popups[1].imageUrl)
        assertEquals("3", popups[1].link)
        // type comes from url_open_type, not from the banner's own type field, which is popup.
        assertEquals("web-view", popups[1].type)
        assertEquals(listOf(2), JsonDataParser.parsePopupList("trigger-banner", json).map { it.getId() })
        // Type matching is case sensitive: Popup finds nothing.
        assertTrue(JsonDataParser.parseBanners("Popup", json).isEmpty())
        // With no data array the result is an empty list, not an error.
        assertTrue(JsonDataParser.parseBanners("popup", JSONObject("{}")).isEmpty())
    }

    @Test
    fun rankingsTakeTheFirstTenRows() {
        // Twelve rows. Power is 1000 times the position and vip is position % 5, so row 2 has
        // power 2000 and vip 2.
        val rows = (1..12).joinToString(",") {
            """{"position":$it,"serverName":"S1","roleName":"R$it","name":"G$it","power":${1000L * it},
            "level":$it,"vip":${it % 5},"ceo":"Boss$it"}"""
        }
        val json = JSONObject("""{"data":[$rows]}""")
        val roles = JsonDataParser.parseRankList(json)
        // The two rows past the tenth are dropped.
        assertEquals(10, roles.size)
        assertEquals("R2", roles[1].playerName())
        assertEquals(2000L, roles[1].combatPower())
        assertEquals(2, roles[1].vipLevel())

        // The same rows read as guilds: getName comes from name, getMaster from ceo and getLevel
        // from level.
        val guilds = JsonDataParser.parseGuildRankList(json)
        assertEquals(10, guilds.size)
        assertEquals("G3", guilds[2].getName())
        assertEquals("Boss3", guilds[2].getMaster())
        assertEquals(3, guilds[2].getLevel())
    }

    @Test
    fun serverListsFallBackToAll() {
        val json = JSONObject("""{"data":[{"serverId":11,"serverName":"S11"},{"serverId":12,"serverName":"S12"}]}""")
        // The all entry has id 0 and comes before the servers. parseServerList adds no such entry
        // when data is a list.
        assertEquals(listOf(0, 11, 12), JsonDataParser.parseServerListWithAll(json).map { it.id })
        assertEquals(listOf("S11", "S12"), JsonDataParser.parseServerList(json).map { it.name })
        // When data is not an array, parseServerList falls back to a single entry with id 0.
        val none = JsonDataParser.parseServerList(JSONObject("""{"data":"down"}"""))
        assertEquals(0, none.single().id)
    }

    @Test
    fun newsDetailIsReadWholeOrNotAtAll() {
        val detail = JsonDataParser.parseNewsDetail(JSONObject(
            """{"data":{"detail":"<p>Hi</p>","title":"News","publishDateInt":1700000000,"isEvent":false,
            "eventEndTimeInt":0}}"""
        )).single()
        assertEquals("<p>Hi</p>", detail.content)
        assertEquals(1700000000L, detail.publishTimestamp)
        // Without detail the whole entry is dropped, so the list is empty.
        assertTrue(JsonDataParser.parseNewsDetail(JSONObject("""{"data":{"title":"x"}}""")).isEmpty())
    }

    @Test
    fun trackingDataValuesAndAutoTrackEvents() {
        val tracking = """{"tracking_partners":[{"appId":"a1","apiUrl":"https://td","events":["ta_app_start","ta_app_end"]}]}"""
        assertEquals("a1", JsonDataParser.getString(tracking, "appId"))
        assertEquals("https://td", JsonDataParser.getString(tracking, "apiUrl"))
        assertEquals(listOf("ta_app_start", "ta_app_end"), JsonDataParser.parseAutoTrackEvents(tracking))
        // A partner without appId gives an empty string.
        assertEquals("", JsonDataParser.getString("""{"tracking_partners":[{}]}""", "appId"))
    }

    @Test(expected = JSONException::class)
    fun missingTrackingDataThrowsToTheCaller() {
        // A null tracking text throws JSONException instead of giving an empty list.
        JsonDataParser.parseAutoTrackEvents(null)
    }
}

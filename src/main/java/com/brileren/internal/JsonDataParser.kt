package com.brileren.internal

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Đọc dữ liệu Json trả về từ server.
 */
object JsonDataParser {

    /**
     * Read json object to get the popups of the given type
     * @param typePopup : type of popup to keep
     * @param jsonObject : json object
     * @return List Link Open
     */
    @JvmStatic
    fun parsePopupList(typePopup : String, jsonObject : JSONObject): ArrayList<BannerItem> {
        // A failed read ends the whole loop, not just that entry. Items added before it are kept,
        // so the result can be partial or empty but is never null.
        val listUrl = ArrayList<BannerItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                val typePopupJson = post.getString("type")
                // Only entries whose "type" exactly equals typePopup are kept, and case matters.
                // An entry with no "type" throws, which also drops every later entry.
                if (typePopup == typePopupJson) {
                    val id = post.getInt("id")
                    val title = post.getString("title")
                    val urlImage = post.getString("image_url")
                    val urlOpen = post.getString("destination_url")
                    val level = post.getInt("sort")
                    val typeOpen = post.getString("url_open_type")
                    // Items keep the order of the "data" array. "sort" is only stored here and
                    // does not reorder anything.
                    listUrl.add(BannerItem(id, level, title, urlImage, urlOpen, typeOpen))
                }
            }
        } catch (e: Exception) {
            // Parse errors pass silently.
        }
        return listUrl
    }

    @JvmStatic
    fun parseBanners(typePopup : String, jsonObject : JSONObject): ArrayList<BannerItem> = parsePopupList(typePopup, jsonObject)

    /**
     * Read json object to get the in-game button popups
     * @param jsonObject : json object
     * @return List Link Open
     */
    @JvmStatic
    fun parseInGameButtonPopups(jsonObject : JSONObject): ArrayList<BannerItem> {
        val listUrl = ArrayList<BannerItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                val typePopupJson = post.getString("type")
                // This is the same as parsePopupList, with the type fixed to "button-in-game".
                if ("button-in-game" == typePopupJson) {
                    val id = post.getInt("id")
                    val title = post.getString("title")
                    val urlImage = post.getString("image_url")
                    val urlOpen = post.getString("destination_url")
                    val level = post.getInt("sort")
                    val typeOpen = post.getString("url_open_type")
                    listUrl.add(BannerItem(id, level, title, urlImage, urlOpen, typeOpen))
                }
            }
        } catch (e: Exception) {
        }
        return listUrl
    }

    /**
     * Đọc Json Object để lấy ra danh sách các tin tức sự kiện
     * @param jsonObject : Json Object
     * @return Danh sách tin tức
     */
    @JvmStatic
    fun parseEventNewsList(jsonObject : JSONObject): ArrayList<NewsItem> {
        val listTinTuc = ArrayList<NewsItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                // The cap counts array entries before filtering, not events kept. With 20 entries
                // where the events are entries 16 to 20, the result is empty.
                if (i >= 15) break
                val post = posts.getJSONObject(i)
                val isEvent = post.getBoolean("isEvent")
                if (isEvent) {
                    val id = post.getInt("id")
                    val title = post.getString("title")
                    val publishDate = post.getString("publishDate")
                    val imageUrl = post.getString("imageUrl")
                    val publishDateLong = post.getLong("publishDateInt")
                    val eventEndDateLong = post.getLong("eventEndTimeInt")
                    listTinTuc.add(NewsItem(id, title, publishDate, imageUrl, publishDateLong, eventEndDateLong))
                }
            }
        } catch (e: Exception) {
        }
        return listTinTuc
    }

    /**
     * Đọc Json Object để lấy ra danh sách các tin tức thường
     * @param jsonObject : Json Object
     * @return Danh sách tin tức
     */
    @JvmStatic
    fun parseNormalNewsList(jsonObject : JSONObject): ArrayList<NewsItem> {
        val listTinTuc = ArrayList<NewsItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                // The cap applies to raw entries before the isEvent filter, so fewer than 15 items
                // can come back even when more normal news exists.
                if (i >= 15) break
                val post = posts.getJSONObject(i)
                val isEvent = post.getBoolean("isEvent")
                if (!isEvent) {
                    val id = post.getInt("id")
                    val title = post.getString("title")
                    val publishDate = post.getString("publishDate")
                    val imageUrl = post.getString("imageUrl")
                    val publishDateLong = post.getLong("publishDateInt")
                    val eventEndDateLong = post.getLong("eventEndTimeInt")
                    listTinTuc.add(NewsItem(id, title, publishDate, imageUrl, publishDateLong, eventEndDateLong))
                }
            }
        } catch (e: Exception) {
        }
        return listTinTuc
    }

    /**
     * Đọc Json Object để lấy ra nội dung chi tiết của một tin tức
     * @param jsonObject : Json Object
     * @return Danh sách chi tiết tin tức
     */
    @JvmStatic
    fun parseNewsDetail(jsonObject : JSONObject): ArrayList<NewsDetail> {
        // There is at most one element. It is empty if "data" or any of the five fields is
        // missing.
        val listDetail = ArrayList<NewsDetail>()
        try {
            val post = jsonObject.getJSONObject("data")
            val detail = post.getString("detail")
            val title = post.getString("title")
            val publishDateLong = post.getLong("publishDateInt")
            val isEvent = post.getBoolean("isEvent")
            val eventEndDateLong = post.getLong("eventEndTimeInt")
            // Adding comes last, so the list never holds a half-read detail.
            listDetail.add(NewsDetail(title, detail, publishDateLong, isEvent, eventEndDateLong))
        } catch (e: Exception) {
        }
        return listDetail
    }

    /**
     * Đọc Json Object để lấy ra danh sách các xếp hạng BXH
     * @param jsonObject : Json Object
     * @return Danh sách xếp hạng
     */
    @JvmStatic
    fun parseRankList(jsonObject : JSONObject): ArrayList<RankItem> {
        val rankList = ArrayList<RankItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                // Only the first 10 array entries are read, in server order. "position" is stored,
                // not used to sort.
                if (i >= 10) break
                val post = posts.getJSONObject(i)
                val position = post.getInt("position")
                val serverName = post.getString("serverName")
                val roleName = post.getString("roleName")
                val power = post.getLong("power")
                val level = post.getInt("level")
                val vip = post.getInt("vip")
                rankList.add(RankItem(position, serverName, roleName, power, level, vip))
            }
        } catch (e: Exception) {
        }
        return rankList
    }

    /**
     * Đọc Json Object để lấy ra danh sách các xếp hạng bang hội
     * @param jsonObject : Json Object
     * @return Danh sách xếp hạng bang hội
     */
    @JvmStatic
    fun parseGuildRankList(jsonObject : JSONObject): ArrayList<GuildRankItem> {
        val guildRankList = ArrayList<GuildRankItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                if (i >= 10) break
                val post = posts.getJSONObject(i)
                val position = post.getInt("position")
                val serverName = post.getString("serverName")
                // Guild entries carry their name under "name", not "roleName".
                val roleName = post.getString("name")
                val power = post.getLong("power")
                val level = post.getInt("level")
                val ceo = post.getString("ceo")
                guildRankList.add(GuildRankItem(position, serverName, roleName, power, level, ceo))
            }
        } catch (e: Exception) {
        }
        return guildRankList
    }

    /**
     * Đọc Json Object để lấy ra danh sách server trò chơi
     * @param jsonObject : Json Object
     * @return Danh sách server
     */
    @JvmStatic
    fun parseServerList(jsonObject : JSONObject): ArrayList<ServerItem> {
        val listServer = ArrayList<ServerItem>()
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                val serverId = post.getInt("serverId")
                val serverName = post.getString("serverName")
                listServer.add(ServerItem(serverId, serverName))
            }
        } catch (e: Exception) {
        }
        // The fallback applies only when nothing was parsed. Callers then get one entry with id 0,
        // never an empty list. A partial parse gets no fallback.
        if(listServer.size <= 0) {
            listServer.add(ServerItem(0, "All"))
        }
        return listServer
    }

    /**
     * Đọc Json Object để lấy ra danh sách server, mục đầu tiên là tất cả server
     * @param jsonObject : Json Object
     * @return Danh sách server
     */
    @JvmStatic
    fun parseServerListWithAll(jsonObject : JSONObject): ArrayList<ServerItem> {
        val listServer = ArrayList<ServerItem>()
        // The id 0 entry is added before parsing. It therefore always sits at index 0, and the
        // list is never empty even if parsing fails.
        listServer.add(ServerItem(0, "Tất cả server"))
        try {
            val posts = jsonObject.getJSONArray("data")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                val serverId = post.getInt("serverId")
                val serverName = post.getString("serverName")
                listServer.add(ServerItem(serverId, serverName))
            }
        } catch (e: Exception) {
        }
        return listServer
    }

    /**
     * Đọc Json Object để lấy thông tin cấu hình Setting
     * @param jsonObject : Json Object
     */
    @JvmStatic
    fun parseConfig(context: Context, jsonObject : JSONObject): Boolean {
        // The default is true, so a missing "data" or "sdkStatus" returns true. If "sdkStatus" was
        // read and a later key fails, the value read is returned.
        var sdkStatus = true
        try {
            // Settings are saved one at a time in this order. A missing key stops the rest,
            // leaving earlier values saved and later stored values unchanged.
            val post = jsonObject.getJSONObject("data")
            sdkStatus = post.getBoolean("sdkStatus")
            val urlTestAppInapp = post.getString("sdkReviewUrl")
            PreferencesHelper.putString(context, "sdkReviewUrl", urlTestAppInapp)
            // The key is matched exactly as spelled here.
            val statusIngameButton = post.getBoolean("butonAdroid")
            // A null instance throws NullPointerException. The catch below takes it, so none of
            // the settings after this point are saved.
            val ingameButtonConfig = PreferenceHelper.getInstance(context)!!
            ingameButtonConfig.setButtonEnabled(statusIngameButton)
            val urlWebsite = post.getString("websiteUrl")
            PreferencesHelper.putString(context, "websiteUrl", urlWebsite)
            val urlFanpage = post.getString("fanpageUrl")
            PreferencesHelper.putString(context, "fanpageUrl", urlFanpage)
            val urlGroup = post.getString("groupUrl")
            PreferencesHelper.putString(context, "groupUrl", urlGroup)
            val urlMessenger = post.getString("messagerUrl")
            // The stored preference key matches the JSON key spelling, so readers must use
            // "messagerUrl".
            PreferencesHelper.putString(context, "messagerUrl", urlMessenger)
            val mobile = post.getString("mobile")
            PreferencesHelper.putString(context, "mobile", mobile)

            val statusRank = post.getBoolean("hasRanking")
            PreferencesHelper.putBoolean(context, "hasRanking", statusRank)

            val statusRankGuild = post.getBoolean("rankGroup")
            PreferencesHelper.putBoolean(context, "rankGroup", statusRankGuild)

            val statusRankPower = post.getBoolean("rankPower")
            PreferencesHelper.putBoolean(context, "rankPower", statusRankPower)

            val statusRankLevel = post.getBoolean("rankLevel")
            PreferencesHelper.putBoolean(context, "rankLevel", statusRankLevel)
        } catch (e: Exception) {
        }
        return sdkStatus
    }

    /**
     * Đọc Json String để lấy dữ liệu từ đối tượng thinking data
     * @param jsonObListDataThinkingData : Json String
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseThinkingDataValue(jsonObListDataThinkingData : String, key : String): String {
        var value = ""
        // Parsing sits outside the try, so an invalid JSON string throws JSONException to the
        // caller. Only errors after parsing are caught.
        val json = JSONObject(jsonObListDataThinkingData)
        try {
            val posts = json.getJSONArray("tracking_partners")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                // Each partner overwrites value, so the last one read wins. A partner lacking key
                // throws and ends the loop, leaving the value from the partner before it. If none
                // were read, "" is returned.
                value = post.getString(key)
            }
        } catch (e: Exception) {
        }
        return value
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun getString(jsonObListDataThinkingData : String?, key : String): String =
        parseThinkingDataValue(jsonObListDataThinkingData ?: "", key)

    /**
     * Đọc Json String để lấy danh sách các sự kiện từ đối tượng thinking data
     * @param jsonObListDataThinkingData : Json String
     */
    @JvmStatic
    fun parseThinkingDataEvents(jsonObListDataThinkingData : String): ArrayList<String> {
        // An invalid JSON string throws to the caller here, because only the reads below are
        // caught.
        val json = JSONObject(jsonObListDataThinkingData)
        var listEvent = ArrayList<String>()
        try {
            val posts = json.getJSONArray("tracking_partners")
            val count = posts.length()
            for (i in 0 until count) {
                val post = posts.getJSONObject(i)
                // Partners without "events" are skipped instead of ending the loop. Events from
                // all partners are joined in array order, and duplicates are kept.
                if (post.has("events")) {
                    val keyEvents = post.getJSONArray("events")
                    val countEvent = keyEvents.length()
                    for (j in 0 until countEvent) {
                        listEvent.add(keyEvents.getString(j))
                    }
                }
            }
        } catch (e: Exception) {
        }
        return listEvent
    }

    @JvmStatic
    fun parseAutoTrackEvents(jsonObListDataThinkingData : String?): ArrayList<String> =
        parseThinkingDataEvents(jsonObListDataThinkingData ?: "")
}

/*
 * Checks SplaySessionParser and UserInfoParser on login and user-info answers. A fast-login name
 * marks a guest, and an incomplete session or one whose hash does not match gives null. A user
 * answer without a user also gives null.
 */
package com.brileren.internal

import com.valraren.gamesdk.models.SplaySession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndUserParserTest {

    /**
     * Builds a full login answer. extra is spliced in after age to add fields such as hash.
     */
    private fun sessionJson(username: String, extra: String = "") = JSONObject(
        """{"status":true,"error_code":0,"data":{"access_token":"tok","refresh_token":"ref",
        "expires_in":"3600","user_id":"42","username":"$username","email":"a@b.c","age":20$extra}}"""
    )

    @Test
    fun aFastLoginUserIsAGuest() {
        assertEquals(0, SplaySession.parseSession(sessionJson("player1"))!!.accountType)
        // The _fastlogin_ user name gives accountType 1; an ordinary name gives 0.
        assertEquals(1, SplaySession.parseSession(sessionJson("_fastlogin_abc"))!!.accountType)
    }

    @Test
    fun sessionWithoutUserIdOrAnotherFieldIsNull() {
        // A user_id whose text is null counts as missing, as does a session lacking other fields.
        val json = JSONObject("""{"access_token":"t","expires_in":"1","user_id":"null"}""")
        assertNull(SplaySessionParser.parseSession(json))
        assertNull(SplaySessionParser.parseSession(JSONObject("""{"data":{"access_token":"t"}}""")))
    }

    @Test
    fun hashMustMatchSessionFields() {
        // The hash covers access token, expires_in, refresh token, user id and user name, joined
        // in that order.
        val md5 = SdkUtils.md5Hex("tok3600ref42player1")
        assertNotNull(SplaySessionParser.parseSession(sessionJson("player1", ""","hash":"$md5"""")))
        // A wrong hash rejects the whole session.
        assertNull(SplaySessionParser.parseSession(sessionJson("player1", ""","hash":"00"""")))
    }

    @Test
    fun userInfoWithoutUserIsNull() {
        assertNull(UserInfoParser.parse(JSONObject("""{"status":true,"data":{"email":"x"}}""")))
        // A data value that is not an object also gives null.
        assertNull(UserInfoParser.parse(JSONObject("""{"data":"not an object"}""")))
    }
}

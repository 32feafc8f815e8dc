package com.brileren.internal

import com.valraren.gamesdk.models.SplaySession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndUserParserTest {

    private fun sessionJson(username: String, extra: String = "") = JSONObject(
        """{"status":true,"error_code":0,"data":{"access_token":"tok","refresh_token":"ref",
        "expires_in":"3600","user_id":"42","username":"$username","email":"a@b.c","age":20$extra}}"""
    )

    @Test
    fun sessionFromLoginAnswerAndAFastLoginUserIsAGuest() {
        val session = SplaySession.parseSession(sessionJson("player1"))!!
        assertEquals("tok", session.accessToken)
        assertEquals("ref", session.refreshToken)
        assertEquals("3600", session.expireDate)
        assertEquals("42", session.userId)
        assertEquals("player1", session.userName)
        assertEquals("a@b.c", session.email)
        assertEquals(20, session.age)
        assertEquals(0, session.accountType)
        assertEquals(1, SplaySession.parseSession(sessionJson("_fastlogin_abc"))!!.accountType)
    }

    @Test
    fun sessionWithoutUserIdIsNull() {
        val json = JSONObject("""{"access_token":"t","expires_in":"1","user_id":"null"}""")
        assertNull(SplaySessionParser.parseSession(json))
    }

    @Test
    fun hashMustMatchSessionFields() {
        val md5 = SdkUtils.md5Hex("tok3600ref42player1")
        assertNotNull(SplaySessionParser.parseSession(sessionJson("player1", ""","hash":"$md5"""")))
        assertNull(SplaySessionParser.parseSession(sessionJson("player1", ""","hash":"00"""")))
    }

    @Test
    fun malformedSessionGivesWhatWasReadBeforeTheFailure() {
        val session = SplaySessionParser.parseSession(JSONObject("""{"data":{"access_token":"t"}}"""))!!
        assertNull(session.accessToken)
        assertNull(session.userId)
    }

    @Test
    fun userInfoByName() {
        val user = UserInfoParser.parse(JSONObject(
            """{"status":true,"error_code":0,"data":{"user_id":"42","username":"player1",
            "email":"pl@mail.com","mobile":"0912345789","email_hide":"pl***@mail.com",
            "mobile_hide":"******5789","has_password":true}}"""
        ))!!
        assertEquals("player1", user.secondText)
        assertEquals("pl***@mail.com", user.thirdText)
        assertEquals("******5789", user.fourthText)
        assertEquals("pl@mail.com", user.email)
        assertEquals("0912345789", user.phoneNumber)
        assertTrue(user.hasPassword!!)

        val noLinks = UserInfoParser.parse(JSONObject("""{"data":{"username":"guest"}}"""))!!
        assertEquals("", noLinks.thirdText)
        assertEquals("", noLinks.fourthText)
        assertFalse(noLinks.hasPassword!!)
    }

    @Test
    fun userInfoWithoutUserIsNull() {
        assertNull(UserInfoParser.parse(JSONObject("""{"status":true,"data":{"email":"x"}}""")))
        assertNull(UserInfoParser.parse(JSONObject("""{"data":"not an object"}""")))
    }
}

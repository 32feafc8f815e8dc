package com.brileren.internal

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BadWordFilterTest {

    @Test
    fun wordsAndPhrasesAreMaskedAsWholeWordsIgnoringCase() {
        BadWordFilter.setWords(JSONArray(listOf("Ngu", "con  cho", "")))

        assertEquals("*** quá, ***!", BadWordFilter.maskBadWords("Ngu quá, NGU!"))
        // Only whole words: a listed word inside a longer one stays.
        assertEquals("ngua nguyen", BadWordFilter.maskBadWords("ngua nguyen"))
        assertEquals("đồ ***   *** đó", BadWordFilter.maskTokens("đồ Con   cho đó"))
        assertEquals("concho", BadWordFilter.maskTokens("concho"))

        assertTrue(BadWordFilter.containsBadWord("Tên ngu"))
        assertTrue(BadWordFilter.containsBadWord("con cho"))
        assertFalse(BadWordFilter.containsBadWord("con mèo"))
    }

    @Test
    fun cachedListIsReadWhenNothingIsLoaded() {
        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
        File(dir, "bad_words.json").writeText("""["xau"]""")
        BadWordFilter.cacheDir = dir
        BadWordFilter.setWords(JSONArray())

        assertTrue(BadWordFilter.containsBadWord("Xau"))
    }
}

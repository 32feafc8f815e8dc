package com.brileren.internal

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BadWordFilterTest {

    // Masking with any case and spacing in the text, through the SDK: MiscJobsTest.
    @Test
    fun listEntriesAreEvenedOutAndOnlyWholeWordsMatch() {
        // An entry's case and spacing do not matter; an empty entry is skipped.
        BadWordFilter.setWords(JSONArray(listOf("Ngu", "con  cho", "")))
        assertTrue(BadWordFilter.containsBadWord("Tên ngu"))
        assertTrue(BadWordFilter.containsBadWord("con cho"))

        // Only whole words: a listed word or phrase inside a longer word stays.
        assertEquals("ngua nguyen", BadWordFilter.maskBadWords("ngua nguyen"))
        assertEquals("concho", BadWordFilter.maskTokens("concho"))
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

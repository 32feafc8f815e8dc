/*
 * Checks PreferenceHelper and EncryptedSharedPreferences against the platform default preferences.
 * No key or value may appear there in plain text, and a new store over the same file reads them
 * back. A missing entry gives the caller's default, and clearing the session keeps settings.
 */
package com.brileren.internal

import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.testing.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceHelperTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freshStore() {
        // The store keeps the platform preferences in a static; each test has a new application.
        StandInTest.resetSdkStatics()
    }

    /**
     * The !! makes a null instance fail the test at once.
     */
    private fun helper() = PreferenceHelper.getInstance(context)!!

    @Test
    fun valuesAreStoredEncryptedAndReadBackByANewStore() {
        val helper = helper()
        helper.saveApiKey("api-key-123")
        // Writes through the helper's editor while holding the helper's lock. The commit comes
        // before the raw file is read below.
        synchronized(helper) {
            helper.editor!!.putLong("com.valraren.gamesdk.pref.serviceId", 330001L)
            helper.editor!!.commit()
        }

        // The raw store must hold neither the plain key names nor the saved values.
        val raw = PreferenceManager.getDefaultSharedPreferences(context).all
        assertFalse(raw.keys.any { it.contains("apikey") || it.contains("serviceId") })
        assertFalse(raw.values.any { it.toString().contains("api-key-123") || it.toString().contains("330001") })

        // A second store over the same file decrypts with the stored key.
        val again = EncryptedSharedPreferences(context)
        assertEquals("api-key-123", again.getString("com.valraren.gamesdk.pref.apikey", ""))
        // getServiceId reads the long back as 330001.
        assertEquals(330001L, helper.getServiceId())
    }

    @Test
    fun aMissingEntryGivesTheNullDefault() {
        val store = EncryptedSharedPreferences(context)
        // Both getters pass the null default through when the key is absent.
        assertNull(store.getString("absent", null))
        assertNull(store.getStringSet("absent", null))
    }

    @Test
    fun clearingTheSessionKeepsTheSettings() {
        val helper = helper()
        val session = SplaySession()
        session.accessToken = "token-1"
        session.userId = "42"
        session.accountType = 1
        helper.saveSession(session)
        helper.saveGtmEnabled(true)

        // Afterwards the token is null, the user id is empty and loginType is 0. The flag saved by
        // saveGtmEnabled still reads true through isFirebaseEnabled.
        helper.clearSession()
        assertNull(helper.token)
        assertEquals("", helper.userId)
        assertEquals(0, helper.loginType)
        assertTrue(helper.isFirebaseEnabled)
    }
}

package com.brileren.internal

import android.content.Context
import android.content.SharedPreferences
import com.valraren.gamesdk.models.SplaySession
import java.util.Locale

/**
 * The per-user session and settings store of the SDK, kept in EncryptedSharedPreferences. The
 * screens create the shared instance themselves and fill store and editor; getInstance does the
 * same when it is first asked.
 * Writes go through the one editor under this object's lock, and commit before they return.
 */
class PreferenceHelper {

    var store: SharedPreferences? = null

    var editor: SharedPreferences.Editor? = null

    companion object {
        @Volatile
        var instance: PreferenceHelper? = null

        /** The shared instance, created on the encrypted store of context when there is none. */
        fun getInstance(context: Context?): PreferenceHelper? {
            if (instance == null) {
                synchronized(PreferenceHelper::class.java) {
                    if (instance == null && context != null) {
                        val helper = PreferenceHelper()
                        helper.store = EncryptedSharedPreferences(context)
                        helper.editor = helper.store!!.edit()
                        instance = helper
                    }
                }
            }
            return instance
        }

        private const val PREFIX = "com.valraren.gamesdk.pref."
        private const val KEY_ACCESS_TOKEN = PREFIX + "accessToken"
        private const val KEY_REFRESH_TOKEN = PREFIX + "refreshToken"
        private const val KEY_EXPIRE_DATE = PREFIX + "expireDate"
        private const val KEY_USER_ID = PREFIX + "userId"
        private const val KEY_USER_NAME = PREFIX + "userName"
        private const val KEY_ACCOUNT_TYPE = PREFIX + "accountType"
        private const val KEY_AGE = PREFIX + "ageUserPlay"
        private const val KEY_EMAIL = PREFIX + "email"
        private const val KEY_MOBILE = PREFIX + "mobile"
        private const val KEY_SERVER_ID = PREFIX + "serverID"
        private const val KEY_ROLE_ID = PREFIX + "roleID"
        private const val KEY_ROLE_NAME = PREFIX + "roleName"
        private const val KEY_SERVICE_ID = PREFIX + "serviceId"
        private const val KEY_API_KEY = PREFIX + "apikey"
        private const val KEY_SANDBOX_API_KEY = PREFIX + "sb_apikey"
        private const val KEY_FACEBOOK_APP_ID = PREFIX + "facebookAppId"
        private const val KEY_ADMOB_APP_ID = PREFIX + "admobAppId"
        private const val KEY_GTM = PREFIX + "useGTM"
        private const val KEY_CLIENT_IP = PREFIX + "clientIp"
        private const val KEY_BUTTON_ENABLED = PREFIX + "ingameButton"
        private const val KEY_PACKAGE_NAME = PREFIX + "packageName"
        private const val KEY_APPSFLYER_UID = PREFIX + "appsFlyerUid"
        private const val KEY_APPSFLYER_KEY = PREFIX + "appsFlyerKey"
        private const val KEY_ADVERT_ID = PREFIX + "advertId"
        private const val KEY_INSTALLATION_ID = PREFIX + "installationId"
        private const val KEY_FCM_TOKEN = PREFIX + "fcmToken"
        private const val KEY_AGENCY_ID = "com.valraren.gamesdk.agencyId"
        private const val KEY_REFERRER = PREFIX + "referrer"
        private const val KEY_SPONSOR_CODE = PREFIX + "sponsorCode"
        private const val KEY_PAYLOAD = PREFIX + "payload"
        private const val KEY_OPERATION_PAYLOAD = PREFIX + "operationPayload"
        private const val KEY_TRACKING_PARTNERS = PREFIX + "trackingPartners"
        private const val KEY_OTHER_CONFIG = PREFIX + "otherConfig"
        private const val KEY_ONESIGNAL_APP_ID = PREFIX + "oneSignalAppId"
        private const val KEY_PRIVACY_URL = PREFIX + "privacyUrl_"
        private const val KEY_TOS_URL = PREFIX + "tosUrl_"
        private const val KEY_LANGUAGE = PREFIX + "language"
        private const val KEY_LOAD_SDK = "loadSdk"
        private const val KEY_LOAD_SDK_ERROR = "loadSdkError"
        private const val KEY_FIRST_OPEN = "first_open"
        private const val KEY_FIRST_OPEN_THINKING_DATA = "firstOpenThinkingData"
        private const val KEY_UPDATE_MODE = PREFIX + "update_info_mode"
        private const val KEY_UPDATE_TITLE = PREFIX + "update_info_title"
        private const val KEY_USER_NAME_UPDATE = PREFIX + "user_name_update"
        private const val KEY_DATE_TIME_UPDATE = PREFIX + "date_time_update"
        private const val KEY_PHONE_NUMBER_UPDATE = PREFIX + "phone_number_update"
        private const val KEY_GUARDIAN_USER_NAME = PREFIX + "guardian_username"
        private const val KEY_GUARDIAN_DATE_TIME = PREFIX + "guardian_datetime"
        private const val KEY_GUARDIAN_PHONE_NUMBER = PREFIX + "guardian_phone_number"
        private const val KEY_UPDATE_REQUEST_ID = PREFIX + "update_info_request_id"
        private const val KEY_UPDATE_POSITION = "com.valraren.gamesdk.position_update_info"

        private val SESSION_KEYS = arrayOf(
            KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN, KEY_EXPIRE_DATE, KEY_USER_ID, KEY_USER_NAME,
            KEY_ACCOUNT_TYPE, KEY_AGE
        )
        private val UPDATE_INFO_KEYS = arrayOf(
            KEY_UPDATE_MODE, KEY_UPDATE_TITLE, KEY_USER_NAME_UPDATE, KEY_DATE_TIME_UPDATE,
            KEY_PHONE_NUMBER_UPDATE, KEY_GUARDIAN_USER_NAME, KEY_GUARDIAN_DATE_TIME,
            KEY_GUARDIAN_PHONE_NUMBER, KEY_UPDATE_REQUEST_ID, KEY_UPDATE_POSITION
        )
    }

    /** The stored text, or null when the key was never written. */
    private fun read(key: String): String? {
        val prefs = store!!
        return if (prefs.contains(key)) prefs.getString(key, "") else null
    }

    /** A null value removes the key. */
    private fun write(key: String, value: String?) = commit { putString(key, value) }

    private fun remove(keys: Array<String>) = commit { for (key in keys) remove(key) }

    /** Makes the changes on the shared editor and commits them, one writer at a time. */
    private fun commit(changes: SharedPreferences.Editor.() -> Unit) {
        synchronized(this) {
            editor!!.changes()
            editor!!.commit()
        }
    }

    // region Session

    /** Stores the logged-in session; its account type is read back as loginType. */
    fun save(session: SplaySession) = commit {
        putString(KEY_ACCESS_TOKEN, session.accessToken)
        putString(KEY_REFRESH_TOKEN, session.refreshToken)
        putString(KEY_EXPIRE_DATE, session.expireDate)
        putString(KEY_USER_ID, session.userId)
        putString(KEY_USER_NAME, session.userName)
        putString(KEY_EMAIL, session.email)
        putInt(KEY_ACCOUNT_TYPE, session.accountType)
        putInt(KEY_AGE, session.age)
    }

    fun saveSession(session: SplaySession) = save(session)

    fun clear() = remove(SESSION_KEYS)

    fun clearSession() = clear()

    fun clearUserInfo() = remove(arrayOf(KEY_EMAIL, KEY_MOBILE))

    val token: String?
        get() = read(KEY_ACCESS_TOKEN)

    @get:JvmName("accessTokenValue")
    val accessToken: String
        get() = read(KEY_ACCESS_TOKEN) ?: ""

    fun getAccessToken(): String? = read(KEY_ACCESS_TOKEN)

    @get:JvmName("usernameValue")
    val username: String?
        get() = read(KEY_USER_NAME)

    fun getUsername(): String? = read(KEY_USER_NAME)

    /** "" rather than null without a session, so the device check still asks the server. */
    fun getUserName(): String? = read(KEY_USER_NAME) ?: ""

    val userId: String
        get() = read(KEY_USER_ID) ?: ""

    fun getAccountId(): String? = userId

    fun accountId(): String = userId

    /** Per-user prefix of the banner "seen today" keys. */
    fun getKeyPrefix(): String = userId

    val prefix: String
        get() = userId

    /** 1 for a fast-login (guest) account. */
    val loginType: Int
        get() = store!!.getInt(KEY_ACCOUNT_TYPE, 0)

    fun saveEmail(email: String?) = write(KEY_EMAIL, email)

    val email: String?
        get() = read(KEY_EMAIL)

    fun savePhoneNumber(phoneNumber: String?) = write(KEY_MOBILE, phoneNumber)

    val mobile: String
        get() = read(KEY_MOBILE) ?: ""

    // endregion

    // region Role and server of the game

    fun saveServerId(serverId: String) = write(KEY_SERVER_ID, serverId)

    fun saveRoleId(roleId: String) = write(KEY_ROLE_ID, roleId)

    fun saveRoleName(roleName: String) = write(KEY_ROLE_NAME, roleName)

    val serverId: String?
        get() = read(KEY_SERVER_ID)

    val roleId: String?
        get() = read(KEY_ROLE_ID)

    val roleName: String?
        get() = read(KEY_ROLE_NAME)

    fun serverId(): String = serverId ?: ""

    fun roleId(): String = roleId ?: ""

    fun roleName(): String = roleName ?: ""

    // endregion

    // region SDK settings

    fun saveApiKey(apiKey: String) = write(KEY_API_KEY, apiKey)

    fun saveSandboxApiKey(sandboxApiKey: String) = write(KEY_SANDBOX_API_KEY, sandboxApiKey)

    fun saveFacebookAppId(appId: String?) = write(KEY_FACEBOOK_APP_ID, appId)

    fun saveAdmobAppId(appId: String?) = write(KEY_ADMOB_APP_ID, appId)

    /** The host's useGTM setting: events then go to Firebase only, with an event bundle. */
    fun saveGtmEnabled(enabled: Boolean) = commit { putBoolean(KEY_GTM, enabled) }

    val isFirebaseEnabled: Boolean
        get() = store!!.getBoolean(KEY_GTM, false)

    fun saveClientIp(clientIp: String) = write(KEY_CLIENT_IP, clientIp)

    fun getClientIp(): String? = read(KEY_CLIENT_IP)

    /** The service id from the configuration. */
    fun getServiceId(): Long = store!!.getLong(KEY_SERVICE_ID, 0L)

    fun setButtonEnabled(enabled: Boolean) = commit { putBoolean(KEY_BUTTON_ENABLED, enabled) }

    val isIngameButtonEnabled: Boolean
        get() = store!!.getBoolean(KEY_BUTTON_ENABLED, false)

    @get:JvmName("packageNameValue")
    var packageName: String?
        get() = read(KEY_PACKAGE_NAME)
        set(value) = write(KEY_PACKAGE_NAME, value)

    fun getPackageName(): String? = read(KEY_PACKAGE_NAME)

    fun setTrackingPartners(trackingPartners: String) = write(KEY_TRACKING_PARTNERS, trackingPartners)

    /** The partners array of the configuration as JSON text, "[]" before any configuration. */
    fun getTrackingPartners(): String = read(KEY_TRACKING_PARTNERS) ?: "[]"

    fun setOtherConfig(otherConfig: String) = write(KEY_OTHER_CONFIG, otherConfig)

    fun setOneSignalAppId(appId: String) = write(KEY_ONESIGNAL_APP_ID, appId)

    fun setPrivacyUrlVi(url: String) = write(KEY_PRIVACY_URL + "vi", url)

    fun setPrivacyUrlEn(url: String) = write(KEY_PRIVACY_URL + "en", url)

    fun setPrivacyUrlKm(url: String) = write(KEY_PRIVACY_URL + "km", url)

    fun setTosUrlVi(url: String) = write(KEY_TOS_URL + "vi", url)

    fun setTosUrlEn(url: String) = write(KEY_TOS_URL + "en", url)

    fun setTosUrlKm(url: String) = write(KEY_TOS_URL + "km", url)

    fun getPrivacyUrlVi(): String? = read(KEY_PRIVACY_URL + "vi")

    fun getPrivacyUrlEn(): String? = read(KEY_PRIVACY_URL + "en")

    fun getPrivacyUrlKm(): String? = read(KEY_PRIVACY_URL + "km")

    fun getTosUrlVi(): String? = read(KEY_TOS_URL + "vi")

    fun getTosUrlEn(): String? = read(KEY_TOS_URL + "en")

    fun getTosUrlKm(): String? = read(KEY_TOS_URL + "km")

    /** The language the user chose, which LocaleHelper applies. */
    fun getLanguage(): String? = read(KEY_LANGUAGE)

    fun saveLanguage(language: String?) = write(KEY_LANGUAGE, language)

    /** Starts from the device language until a configured one is chosen. */
    fun initLanguage() = saveLanguage(Locale.getDefault().language)

    // endregion

    // region Once-only flags

    /** Non-empty once the load-SDK completion was reported. */
    val loadSdkStatus: String?
        get() = read(KEY_LOAD_SDK)

    /** Marks the load-SDK error as reported. */
    fun setLoadSdkError() = write(KEY_LOAD_SDK_ERROR, KEY_LOAD_SDK_ERROR)

    fun setFirstOpen() = write(KEY_FIRST_OPEN, KEY_FIRST_OPEN)

    fun markFirstOpenThinkingData() = write(KEY_FIRST_OPEN_THINKING_DATA, KEY_FIRST_OPEN_THINKING_DATA)

    // endregion

    // region Tracking ids

    fun setAppsFlyerUid(uid: String?) = write(KEY_APPSFLYER_UID, uid)

    fun getAppsFlyerId(): String? = read(KEY_APPSFLYER_UID)

    fun setAppsFlyerKey(key: String) = write(KEY_APPSFLYER_KEY, key)

    fun getAppsFlyerKey(): String? = read(KEY_APPSFLYER_KEY)

    /** The advertising id, sent as the tracking id. */
    fun saveAdvertId(advertId: String?) = write(KEY_ADVERT_ID, advertId)

    fun getTrackingId(): String? = read(KEY_ADVERT_ID)

    /** The Firebase installation id, sent as the app instance id. */
    fun saveInstallationId(installationId: String) = write(KEY_INSTALLATION_ID, installationId)

    fun getAppInstanceId(): String? = read(KEY_INSTALLATION_ID)

    fun saveToken(token: String) = write(KEY_FCM_TOKEN, token)

    val savedToken: String?
        get() = read(KEY_FCM_TOKEN)

    fun getFcmToken(): String? = read(KEY_FCM_TOKEN)

    fun getAgencyId(): String? = read(KEY_AGENCY_ID)

    fun saveReferrer(referrer: String?) = write(KEY_REFERRER, referrer)

    /** The code the player entered in the KOL (sponsor) dialog. */
    fun saveSponsorCode(code: String?) = write(KEY_SPONSOR_CODE, code)

    fun getSponsorCode(): String? = read(KEY_SPONSOR_CODE)

    /** The deep-link payload. */
    fun setPayload(payload: String) = write(KEY_PAYLOAD, payload)

    fun getPayload(): String? = read(KEY_PAYLOAD)

    fun setOperationPayload(payload: String) = write(KEY_OPERATION_PAYLOAD, payload)

    // endregion

    // region Update-info wizard

    /** 1 when the update is required: the wizard then has no close button. */
    fun getAccountMode(): Int = store!!.getInt(KEY_UPDATE_MODE, 0)

    /** Step 2 hides its close button under the same rule as the later steps. */
    fun getUpdateInfoStep(): Int = getAccountMode()

    fun getTitleText(): String? = read(KEY_UPDATE_TITLE)

    fun saveUsername(userName: String?) = write(KEY_USER_NAME_UPDATE, userName)

    fun setUserNameUpdate(userName: String) = saveUsername(userName)

    fun getUserNameUpdate(): String? = read(KEY_USER_NAME_UPDATE) ?: ""

    fun saveDatetime(dateTime: String?) = write(KEY_DATE_TIME_UPDATE, dateTime)

    fun setDateTimeUpdate(dateTime: String) = saveDatetime(dateTime)

    fun getDateTimeUpdate(): String? = read(KEY_DATE_TIME_UPDATE) ?: ""

    fun setPhoneNumberUpdate(phoneNumber: String) = write(KEY_PHONE_NUMBER_UPDATE, phoneNumber)

    fun getPhoneNumber(): String? = read(KEY_PHONE_NUMBER_UPDATE) ?: ""

    fun getGuardianUserName(): String? = read(KEY_GUARDIAN_USER_NAME) ?: ""

    fun setGuardianDateTime(dateTime: String) = write(KEY_GUARDIAN_DATE_TIME, dateTime)

    fun setGuardianPhoneNumber(phoneNumber: String) = write(KEY_GUARDIAN_PHONE_NUMBER, phoneNumber)

    fun getGuardianPhoneNumber(): String? = read(KEY_GUARDIAN_PHONE_NUMBER) ?: ""

    /** The request id of the last update, which the OTP check sends back. */
    fun saveRequestId(requestId: Int) = commit { putInt(KEY_UPDATE_REQUEST_ID, requestId) }

    fun getRequestId(): Int = store!!.getInt(KEY_UPDATE_REQUEST_ID, 0)

    fun resetUpdateState() = remove(UPDATE_INFO_KEYS)

    // endregion
}

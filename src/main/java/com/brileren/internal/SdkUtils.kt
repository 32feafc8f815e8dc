package com.brileren.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.android.volley.Response
import com.valraren.Ultimatefootballmobile.Util
import com.valraren.gamesdk.SplayApplication
import com.valraren.gamesdk.core.SplayGameSDK
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Device, time, tracking, signing and storage helpers shared by the SDK's screens and requests.
 */
object SdkUtils {

    /** Manifest meta-data of the host: the secret the request signs are made with. */
    private const val META_SIGN_SECRET = "sdk_sign_secret"

    /** Manifest meta-data of the host: the RSA private key (PKCS#8, Base64) of signed requests. */
    private const val META_PRIVATE_KEY = "sdk_private_key"

    /** Manifest meta-data of the host: the agency (distribution channel) id. */
    private const val META_AGENCY_ID = "agency_id"

    private const val PBKDF2_ITERATIONS = 10000

    /** A guardian must be of age to confirm the update. */
    private const val ADULT_AGE = 18

    // region Device and app

    fun isNetworkConnected(context: Context?): Boolean {
        if (context == null) return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    fun getOrientation(activity: Activity): Int = activity.resources.configuration.orientation

    /** The Android id of the device, "" when there is none. */
    fun getDeviceIdOrEmpty(context: Context?): String {
        if (context == null) return ""
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun getAppVersionName(context: Context?): String? {
        return try {
            context!!.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
    }

    fun getVersionCode(activity: Activity): Int = Util.getAppVersionCode(activity).toInt()

    fun getCarrierName(context: Context?): String? {
        val manager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return null
        return manager.networkOperatorName
    }

    /** The agency id the host sets in its manifest, null when it sets none. */
    fun getAgencyId(context: Context?): String? = metaData(context)?.get(META_AGENCY_ID)?.toString()

    /** The manifest meta-data of the host, null when it can't be read. */
    internal fun metaData(context: Context?): Bundle? {
        return try {
            context!!.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            null
        }
    }

    // endregion

    // region Time and text

    /** Unix time in seconds. */
    fun getUnixTime(): Long = System.currentTimeMillis() / 1000

    /** The local wall-clock time as milliseconds: the time zone's offset is added to the UTC time. */
    fun currentTimeMillisWithOffset(): Long {
        val now = System.currentTimeMillis()
        return now + TimeZone.getDefault().getOffset(now)
    }

    /** The day of an offset time from currentTimeMillisWithOffset, as dd/MM/yyyy. */
    fun formatDate(millis: Long): String {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }

    fun formatDateTime(millis: Long): String = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US).format(Date(millis))

    /** A time given in Unix seconds, relative to now ("5 minutes ago", "in 2 days"). */
    fun formatRemainingTime(seconds: Long): String =
        DateUtils.getRelativeTimeSpanString(seconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    /** 1234567 gives "1.234.567". */
    fun formatThousands(value: Long): String {
        val symbols = DecimalFormatSymbols(Locale.US)
        symbols.groupingSeparator = '.'
        return DecimalFormat("#,##0", symbols).format(value)
    }

    /** True for a dd/MM/yyyy birth date of someone at least 18 years old today. */
    fun isValidAge(date: String): Boolean {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        format.isLenient = false
        val birth = try {
            format.parse(date)
        } catch (e: Exception) {
            null
        } ?: return false
        val adult = Calendar.getInstance()
        adult.time = birth
        adult.add(Calendar.YEAR, ADULT_AGE)
        return !adult.after(Calendar.getInstance())
    }

    /** Messages are cut to 100 characters for analytics labels. */
    fun truncateTo100(message: String?): String? {
        if (message == null) return null
        return if (message.length > 100) message.substring(0, 100) else message
    }

    // endregion

    // region Tracking

    /** The parameters of an event in the Firebase-only (GTM) mode. */
    fun buildEventBundle(context: Context?, eventName: String, value: String): Bundle {
        val bundle = Bundle()
        bundle.putString("event_name", eventName)
        bundle.putString("event_value", value)
        bundle.putString("platform", "android")
        bundle.putString("device_id", getDeviceIdOrEmpty(context))
        val session = PreferenceHelper.getInstance(context)
        if (session != null) {
            bundle.putString("account_id", session.accountId())
            bundle.putString("server_id", session.serverId())
            bundle.putString("role_id", session.roleId())
            bundle.putString("role_name", session.roleName())
        }
        return bundle
    }

    /**
     * After a login: tracks the login success, and confirms a payload that a deep link stored
     * before it, once, with the new session.
     */
    fun onLoginSuccess(context: Context?, userName: String?) {
        AnalyticsLogger.trackCategoryEvent("login", "success", truncateTo100(userName) ?: "")
        val application = context?.applicationContext as? SplayApplication ?: return
        val api = SplayGameSDK.instance?.nwHelper ?: return
        if (application.deepLinkPending && !TextUtils.isEmpty(api.userSession?.getAccessToken())) {
            application.deepLinkPending = false
            api.confirmDeeplink(Response.Listener<JSONObject> { }, ErrorLogListener())
        }
    }

    /**
     * Once a day per user: true the first time it is asked on a day, false after that. Gates the
     * daily KOL popup.
     */
    fun checkDailyLimit(activity: Activity): Boolean {
        val today = formatDate(currentTimeMillisWithOffset())
        val key = (PreferenceHelper.getInstance(activity)?.userId ?: "") + "_KEY_KOL_DAY"
        if (TextUtils.equals(PreferencesHelper.getString(activity, key, ""), today)) return false
        PreferencesHelper.putString(activity, key, today)
        return true
    }

    /** Tracks the day-N retention event once, when the app is opened N days after its install. */
    fun checkRetentionEvent(activity: Activity, day: Int) {
        val installTime = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        val days = (System.currentTimeMillis() - installTime) / DateUtils.DAY_IN_MILLIS
        val event = "vtc_retention_d$day"
        if (days == day.toLong() && TextUtils.isEmpty(PreferencesHelper.getString(activity, event, ""))) {
            PreferencesHelper.putString(activity, event, event)
            AnalyticsLogger.trackRetentionEvent(activity, event)
        }
    }

    /** Whether the configuration lists ThinkingData among its tracking partners. */
    fun hasThinkingDataChannel(activity: Activity): Boolean {
        val partners = try {
            JSONArray(PreferenceHelper.getInstance(activity)!!.getTrackingPartners())
        } catch (e: Exception) {
            return false
        }
        for (i in 0 until partners.length()) {
            val partner = partners.opt(i)
            val name = if (partner is JSONObject) partner.optString("name") else partner.toString()
            if (name.equals("thinkingdata", ignoreCase = true)) return true
        }
        return false
    }

    /** The tracking data arrives as Base64 (standard alphabet) of its UTF-8 JSON text. */
    fun decodeTrackingData(activity: Activity, data: String): String =
        String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)

    /** The payload query parameter of a deep link, null when it has none. */
    fun extractPayload(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            uri.getQueryParameter("operationPayload") ?: uri.getQueryParameter("payload")
        } catch (e: Exception) {
            null
        }
    }

    // endregion

    // region Signing

    fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * MD5 (lowercase hex) of the fields joined in order followed by the host's secret, the
     * "sdk_sign_secret" meta-data; an empty secret when the host sets none.
     */
    private fun sign(context: Context?, vararg fields: String?): String {
        val secret = metaData(context)?.getString(META_SIGN_SECRET) ?: ""
        return md5Hex(fields.joinToString("") { it ?: "" } + secret)
    }

    fun buildRequestSign(context: Context?, apiKey: String, requestId: String, userName: String): String =
        sign(context, apiKey, requestId, userName)

    fun buildSignUpdateSignature(context: Context?, apiKey: String): String = sign(context, apiKey)

    fun buildUpdateInfoSign(context: Context?, apiKey: String, mobile: String): String = sign(context, apiKey, mobile)

    fun buildAuthenTokenSign(accountId: String?, userName: String, requestTime: Long): String =
        sign(SplayGameSDK.currentActivity, accountId, userName, requestTime.toString())

    fun buildOtpSign(context: Context?, apiKey: String, otp: String, requestId: String): String =
        sign(context, apiKey, otp, requestId)

    /** The JSON text with the keys of every object in sorted order. */
    fun sortJsonKeys(json: String): String = sortKeys(JSONObject(json)).toString()

    private fun sortKeys(value: Any?): Any? {
        return when (value) {
            is JSONObject -> {
                val sorted = JSONObject()
                value.keys().asSequence().sorted().forEach { sorted.put(it, sortKeys(value.get(it))) }
                sorted
            }
            is JSONArray -> {
                val array = JSONArray()
                for (i in 0 until value.length()) array.put(sortKeys(value.get(i)))
                array
            }
            else -> value
        }
    }

    /**
     * SHA256withRSA (Base64) with the host's "sdk_private_key" meta-data; without that setting,
     * the hash with an empty secret, as the other signs.
     */
    fun signWithPrivateKey(context: Context, data: String): String {
        val key = metaData(context)?.getString(META_PRIVATE_KEY)
        if (key.isNullOrEmpty()) return md5Hex(data)
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(privateKey)
        signer.update(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }

    // endregion

    // region Stored configuration

    /**
     * Writes content encrypted to the file name in the app's files: AES with a key derived by
     * PBKDF2 from the app and device, salt and IV stored in front of the cipher text.
     */
    fun encryptAndSave(context: Context?, content: String, name: String) {
        val ctx = context ?: return
        try {
            val random = SecureRandom()
            val salt = ByteArray(16)
            val iv = ByteArray(16)
            random.nextBytes(salt)
            random.nextBytes(iv)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pbkdf2Key(ctx, salt), IvParameterSpec(iv))
            val data = salt + iv + cipher.doFinal(content.toByteArray(Charsets.UTF_8))
            File(ctx.filesDir, name).writeText(Base64.encodeToString(data, Base64.NO_WRAP))
        } catch (e: Exception) {
        }
    }

    /** The text encryptAndSave stored under name, "" when there is none or it can't be read. */
    fun decryptPbkdf2Text(context: Context?, name: String): String {
        return try {
            val file = File(context!!.filesDir, name)
            if (!file.exists()) return ""
            val data = Base64.decode(file.readText(), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, pbkdf2Key(context, data.copyOfRange(0, 16)), IvParameterSpec(data.copyOfRange(16, 32)))
            String(cipher.doFinal(data, 32, data.size - 32), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /** Keys pbkdf2Key derived, by password and salt: the stored files are read again on every event. */
    private val pbkdf2Keys = HashMap<String, SecretKeySpec>()

    private fun pbkdf2Key(context: Context, salt: ByteArray): SecretKeySpec {
        val password = context.packageName + ":" + getDeviceIdOrEmpty(context)
        return synchronized(pbkdf2Keys) {
            pbkdf2Keys.getOrPut(password + ":" + Base64.encodeToString(salt, Base64.NO_WRAP)) {
                val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
                SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded, "AES")
            }
        }
    }

    // endregion

    // region Screens

    /** Opens the SMS composer with the OTP request to the operator's number. */
    fun sendOtpSms(activity: Activity, userName: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:8030"))
        intent.putExtra("sms_body", "MID OTP $userName")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /** Opens a news item (by id) or a web link in the detail dialog. */
    fun showDetailDialog(id: Int, link: String, context: Context, fragmentManager: FragmentManager) {
        DetailDialogFragment(id, context, link).show(fragmentManager, "DetailDialogFragment")
    }

    /** Goes on with the popups shown after a login. */
    fun showLoginPopup(context: Context?) {
        SplayGameSDK.instance?.showImageActivityWhenLogin()
    }

    fun getFacebookPageUrl(url: String): String = MenuFragment.toFacebookAppUrl(url)

    fun openFacebookLink(activity: FragmentActivity, url: String?) {
        if (url == null) return
        val facebookUrl = MenuFragment.resolveFacebookUrl(activity, url)
        if (!facebookUrl.isNullOrEmpty()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)))
        }
    }

    // endregion
}

/** The text cut to 100 characters, as SdkUtils.truncateTo100. */
fun String?.truncateTo100(): String? = SdkUtils.truncateTo100(this)

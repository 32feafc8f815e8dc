// Stand-in for the publisher's servers that the SDK calls: the account API (graph.accounts.example and its sandbox,
// /accountapiv4/...), billing (/billingapi, /billingapiv4), the services host s.services.example (/ads/v1, /spa,
// /inf), crm-ads.backup.example (banners), beta.graph.backup.example (ConfirmDeeplink), the reachability probe ("/")
// and a ThinkingData receiver (/thinkingdata...).
// It is not the real server: a small in-memory replacement on the JDK's HTTP server that routes by path only (any
// method), reads query, form and JSON parameters alike, ignores every signature and token it cannot check, and
// answers in the shapes the SDK's handlers read. Static content (configuration, products, banners, news, rankings,
// in-game button settings, KOL codes, seed accounts) comes from standin-data.json; "{base}" in it is replaced by
// this server's base URL. OTPs are printed to the log: "standin OTP <kind> <who> = <otp>".
package com.valraren.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.random.Random

class StandInServer private constructor(private val data: JSONObject, port: Int) {

    class Req(val method: String, val path: String, val params: Map<String, String>, val json: Any?,
              val headers: Map<String, String>, val remote: String) {
        operator fun get(key: String): String = params[key]?.trim() ?: ""
        val bearer: String get() = (headers["authorization"] ?: "").removePrefix("Bearer").trim()
    }

    class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8",
                val raw: ByteArray? = null)

    class Account(val id: String, var username: String, var password: String) {
        var mobile = ""
        var email = ""
        var googleId = ""
        var googleEmail = ""
        var facebookId = ""
        var facebookEmail = ""
        var guestDevice = ""
        var locked = false
        var sponsorCode = ""
        var syncedTransactionId = ""
        var avatar: ByteArray? = null
        val info = JSONObject()
        val verifiedPhones = mutableSetOf<String>()
        val purchases = mutableListOf<JSONObject>()
    }

    private class Session(val token: String, val refresh: String, val account: Account)
    /** An update of the account's information that waits for its OTP. */
    private class Pending(val otp: String, val account: Account, val fields: Map<String, String>)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val deviceSessions = HashMap<String, String>()
    private val otps = HashMap<String, String>()
    private val updateRequests = HashMap<Int, Pending>()
    private val kolTokens = HashMap<String, Account>()
    private val paid = HashSet<String>()
    private var supportCount = 0
    private val tracking = ArrayList<JSONObject>()
    private val thinking = ArrayList<JSONObject>()
    private val served = ArrayList<String>()
    private val lastFields = HashMap<String, Map<String, String>>()
    private val lastBearers = HashMap<String, String>()
    private val overrides = HashMap<String, ArrayDeque<Reply>>()
    private var nextId = 100000001L
    private var nextRequestId = 1001
    /** Names of the images that some string of the data file points to (".../images/<name>"). */
    private val imageNames = strings(data).filter { "/images/" in it }.map { it.substringAfter("/images/") }.toSet()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "/" to { _: Req -> json(obj("status" to true, "message" to "stand-in server")) },
        "/accountapiv4/server/get_config.aspx" to ::config,
        "/accountapiv4/server/check_device.aspx" to ::checkDevice,
        "/accountapiv4/server/login" to ::login,
        "/accountapiv4/server/fast_login.aspx" to ::fastLogin,
        "/accountapiv4/server/create_info_google" to { r: Req ->
            partnerLogin(r, "google", r["googleId"], r["googleEmail"])
        },
        "/accountapiv4/server/oauth_facebook.aspx" to { r: Req ->
            partnerLogin(r, "facebook", r["facebookId"], r["email"])
        },
        "/accountapiv4/server/register" to ::register,
        "/accountapiv4/server/register_mobile.aspx" to ::registerMobile,
        "/accountapiv4/server/register_mobile_active.aspx" to ::registerMobileActive,
        "/accountapiv4/server/update_profile.aspx" to ::bindGuest,
        "/accountapiv4/server/get_user_info.aspx" to ::userInfo,
        "/accountapiv4/server/get_user_info_by_name.aspx" to ::userInfoByName,
        "/accountapiv4/server/update_infomation.aspx" to ::updateInfo,
        "/accountapiv4/server/authen_otp_myvtc.aspx" to ::updateInfoOtp,
        "/accountapiv4/server/forgot_by_email.aspx" to ::forgotByEmail,
        "/accountapiv4/server/forgot_by_mobile.aspx" to ::forgotByMobile,
        "/accountapiv4/server/delete.aspx" to ::delete,
        "/accountapiv4/server/delete_by_email.aspx" to ::deleteByEmail,
        "/accountapiv4/server/delete_by_mobile.aspx" to ::deleteByMobile,
        "/accountapiv4/server/logout" to ::logout,
        "/accountapiv4/server/upload_image.aspx" to ::uploadImage,
        "/accountapiv4/server/query_role_exist.aspx" to ::roleExist,
        "/accountapiv4/server/sponsor_start.aspx" to ::sponsorStart,
        "/accountapiv4/server/sponsor_newinfo.aspx" to ::sponsorNewInfo,
        "/accountapiv4/login/confirmdeeplink" to ::confirmDeeplink,
        "/billingapi/server/get_inapp_product.aspx" to ::products,
        "/billingapiv4/server/from_inapp.aspx" to ::fromInapp,
        "/ads/v1/lpm" to ::lpm,
        "/ads/v1/log" to ::trackingLog,
        "/spa/button/trackinginfo" to ::trackingInfo,
        "/spa/button/appinfo" to { _: Req -> json(obj("code" to 0, "message" to "OK", "data" to section("appInfo"))) },
        "/spa/ranking/servers" to { _: Req -> json(obj("code" to 0, "message" to "OK", "data" to section("servers"))) },
        "/spa/ranking/role" to ::roleRanking,
        "/spa/ranking/group" to ::guildRanking,
        "/spa/content/news" to ::news,
        "/spa/content/newsdetail" to ::newsDetail,
        "/spa/content/badwords" to { _: Req ->
            json(obj("status" to true, "error_code" to 0, "data" to section("badWords")))
        },
        "/api/dynamic-advertising/contents" to { _: Req ->
            json(obj("code" to 0, "message" to "OK", "data" to section("banners")))
        },
        "/inf/users/authentokensdk" to ::authenTokenSdk,
        "/inf/support/submitsupport" to ::submitSupport,
    )

    init {
        val seeds = data.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until seeds.length()) {
            val s = seeds.getJSONObject(i)
            val a = newAccount(s.getString("username"), s.optString("password"))
            a.mobile = s.optString("mobile")
            a.email = s.optString("email")
            a.locked = s.optBoolean("locked")
            if (a.mobile.isNotEmpty()) a.verifiedPhones.add(digits(a.mobile))
            s.optJSONArray("purchases")?.let { p -> for (j in 0 until p.length()) a.purchases.add(p.getJSONObject(j)) }
        }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        http.createContext("/") { ex -> exchange(ex) }
    }

    /** Bodies of the tracking events received at /ads/v1/log, in order. */
    val trackingEvents: List<JSONObject> get() = synchronized(lock) { tracking.toList() }
    fun trackingEventCount(eventName: String): Int = trackingEvents.count { it.optString("eventName") == eventName }
    /** Events received by the ThinkingData receiver (one per event of a batch), in order. */
    val thinkingDataEvents: List<JSONObject> get() = synchronized(lock) { thinking.toList() }
    /** "METHOD path" of every request answered, in order. */
    val requests: List<String> get() = synchronized(lock) { served.toList() }
    /** The fields (query, form or JSON) of the last request to [path], or null when none came. */
    fun lastParams(path: String): Map<String, String>? = synchronized(lock) { lastFields[routeKey(path)] }
    /** The bearer token (Authorization: Bearer ...) of the last request to [path], "" without one, or null when none
     *  came. */
    fun lastBearer(path: String): String? = synchronized(lock) { lastBearers[routeKey(path)] }
    /** Last OTP made for kind (register_mobile, forgot_password, delete_account, update_info) and who. */
    fun lastOtp(kind: String, who: String): String? = synchronized(lock) { otps[otpKey(kind, who)] }
    /** A copy of an account's stored fields, or null when no such account exists (e.g. after deletion). */
    fun account(username: String): JSONObject? = synchronized(lock) { findAccount(username)?.let { describe(it) } }
    fun setLocked(username: String, locked: Boolean = true) =
        synchronized(lock) { findAccount(username)?.locked = locked }
    /** The billing stand-in answers unpaid: from_inapp records a purchase only after its purchase token is marked
     *  here. */
    fun markPaid(token: String) {
        synchronized(lock) { paid.add(token) }
    }
    /** The next request to [path] is answered with [status] and [body] instead of its handler. */
    fun failNext(path: String, status: Int, body: String) =
        synchronized(lock) { overrides.getOrPut(routeKey(path)) { ArrayDeque() }.add(Reply(status, body)) }

    fun stop() = http.stop(0)

    private fun exchange(ex: HttpExchange) {
        val reply = try {
            val req = parse(ex)
            synchronized(lock) {
                served.add("${req.method} ${req.path}")
                val key = routeKey(req.path)
                lastFields[key] = req.params
                lastBearers[key] = req.bearer
                val handler = routes[key] ?: prefixRoute(key)
                val r = overrides[key]?.removeFirstOrNull()
                    ?: handler?.invoke(req)
                    ?: notFound("No such path")
                log(req, r)
                r
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("status" to false, "error_code" to -500, "code" to -500,
                "message" to "stand-in error: ${e.message}").toString())
        }
        val bytes = reply.raw ?: reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun routeKey(path: String) = path.lowercase().trimEnd('/').ifEmpty { "/" }

    private fun notFound(message: String) =
        Reply(404, obj("status" to false, "error_code" to -404, "code" to -404, "message" to message).toString())

    private fun prefixRoute(path: String): ((Req) -> Reply)? = when {
        path.startsWith("/thinkingdata") -> ::thinkingData
        path.startsWith("/terms/") -> { r: Req ->
            Reply(200, page(r.path.substringAfterLast('/').substringBefore('.')), "text/html; charset=utf-8")
        }
        path.startsWith("/images/") -> ::image
        else -> null
    }

    private fun parse(ex: HttpExchange): Req {
        val params = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.let { params.putAll(form(it)) }
        val body = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.trim()
        var json: Any? = null
        when {
            body.startsWith("{") -> JSONObject(body).also { json = it }.let { o ->
                o.keys().forEach { k -> if (!o.isNull(k)) params[k] = o.get(k).toString() }
            }
            body.startsWith("[") -> json = JSONArray(body)
            body.isNotEmpty() -> params.putAll(form(body))
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        return Req(ex.requestMethod, ex.requestURI.path, params, json, headers, ex.remoteAddress.address.hostAddress)
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun log(req: Req, r: Reply) {
        val fields = LOGGED.filter { req.params.containsKey(it) }.joinToString(" ") { k ->
            "$k=" + if (k.contains("password")) "***" else req.params[k]!!.take(40)
        }
        val out = if (r.type.startsWith("application/json")) runCatching { JSONObject(r.body) }.getOrNull()?.let { o ->
            listOf("status", "error_code", "code", "_code", "request_id", "message").filter { o.has(it) }
                .joinToString(" ") { "$it=${o.get(it)}" }
        } ?: "" else r.type
        println("standin ${req.method} ${req.path} $fields -> ${r.status} $out")
    }

    private fun obj(vararg pairs: Pair<String, Any?>) =
        JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    private fun json(o: JSONObject, status: Int = 200) = Reply(status, o.toString())
    private fun ok(message: String, vararg extra: Pair<String, Any?>) =
        json(obj("status" to true, "error_code" to 0, "message" to message, *extra))
    private fun fail(code: Int, message: String, vararg extra: Pair<String, Any?>) =
        json(obj("status" to false, "error_code" to code, "message" to message, *extra))
    private fun code(code: Int, message: String, data: Any?, status: Int = 200) =
        json(obj("code" to code, "message" to message, "data" to data), status)

    private fun expand(text: String) = text.replace("{base}", baseUrl)
    /** A fresh copy of a data-file section with "{base}" replaced. */
    private fun section(name: String): Any = data.opt(name)?.toString()?.let { expand(it) }
        ?.let { if (it.startsWith("[")) JSONArray(it) else JSONObject(it) } ?: JSONObject.NULL
    private fun page(name: String) =
        data.optJSONObject("pages")?.optString(name)?.ifEmpty { null } ?: "<html><body><h1>$name</h1></body></html>"

    /** Every string in [value] and in the objects and arrays within it. */
    private fun strings(value: Any?): List<String> = when (value) {
        is JSONObject -> value.keys().asSequence().toList().flatMap { strings(value.get(it)) }
        is JSONArray -> (0 until value.length()).flatMap { strings(value.get(it)) }
        is String -> listOf(value)
        else -> emptyList()
    }

    private fun digits(s: String) = s.filter { it.isDigit() }
    private fun otpKey(kind: String, who: String) = "$kind:${who.lowercase()}"
    private fun makeOtp(kind: String, who: String, note: String = ""): String {
        val otp = String.format("%06d", Random.nextInt(1_000_000))
        otps[otpKey(kind, who)] = otp
        println("standin OTP $kind $who = $otp$note")
        return otp
    }
    private fun takeOtp(kind: String, who: String, otp: String, consume: Boolean): String? {
        val made = otps[otpKey(kind, who)] ?: return null
        if (otp.isEmpty() || made != otp) return null
        if (consume) otps.remove(otpKey(kind, who))
        return made
    }
    private fun maskMobile(m: String) = if (m.length <= 4) m else "*".repeat(m.length - 4) + m.takeLast(4)
    private fun maskEmail(e: String) = if ('@' !in e) e else e.take(2) + "***@" + e.substringAfter('@')

    private fun newAccount(username: String, password: String): Account =
        Account((nextId++).toString(), username, password).also { accounts[it.id] = it }
    private fun findAccount(name: String): Account? = if (name.isEmpty()) null else accounts.values.firstOrNull {
        it.username.equals(name, true) ||
            (it.mobile.isNotEmpty() && digits(it.mobile) == digits(name) && digits(name).isNotEmpty())
    }
    private fun byUsername(name: String) = accounts.values.firstOrNull { it.username.equals(name, true) }
    private fun bySession(token: String): Account? = sessions[token]?.account?.takeIf { accounts.containsKey(it.id) }

    private fun suggestions(name: String): JSONArray {
        val out = JSONArray()
        var n = 1
        while (out.length() < 3) {
            val s = "$name$n"
            if (byUsername(s) == null) out.put(s)
            n++
        }
        return out
    }

    private fun age(a: Account): Int? {
        val b = a.info.optString("birthday")
        for (f in listOf("dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy")) {
            val d = runCatching { SimpleDateFormat(f, Locale.US).apply { isLenient = false }.parse(b) }.getOrNull()
                ?: continue
            return ((System.currentTimeMillis() - d.time) / (365.25 * 24 * 3600 * 1000)).toInt()
        }
        return null
    }

    private fun openSession(a: Account, deviceId: String): Session {
        deviceSessions[deviceId]?.let { sessions.remove(it) }
        val s = Session(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""), a)
        sessions[s.token] = s
        if (deviceId.isNotEmpty()) deviceSessions[deviceId] = s.token
        return s
    }

    private fun sessionReply(s: Session, firstLogin: Int, message: String): Reply {
        val a = s.account
        // expires_in promises 86400 seconds, but nothing here ends a session by time. A token
        // stays valid until logout, until a newer session opens on the same device (openSession
        // drops the device's old one), or until the account is removed.
        val d = obj("access_token" to s.token, "refresh_token" to s.refresh, "expires_in" to "86400", "user_id" to a.id,
            "username" to a.username, "email" to a.email, "mobile" to a.mobile)
        age(a)?.let { d.put("age", it) }
        return ok(message, "first_login" to firstLogin, "data" to d)
    }

    private fun describe(a: Account) = obj("user_id" to a.id, "username" to a.username, "password" to a.password,
        "mobile" to a.mobile, "email" to a.email, "google_email" to a.googleEmail, "facebook_email" to a.facebookEmail,
        "locked" to a.locked, "sponsor_code" to a.sponsorCode, "synced_transaction_id" to a.syncedTransactionId,
        "info" to JSONObject(a.info.toString()),
        "purchases" to JSONArray(a.purchases.map { JSONObject(it.toString()) }), "has_avatar" to (a.avatar != null))

    /** Its sessions no longer answer (bySession and check_device look the account up); the logout that follows a
     *  deletion ends them. */
    private fun removeAccount(a: Account) {
        accounts.remove(a.id)
    }

    private fun config(r: Req): Reply {
        if (r["api_key"].isEmpty()) return fail(-5, "api_key is required")
        val c = section("config") as JSONObject
        c.put("ip_client", r.remote)
        return ok("OK", "data" to c)
    }

    private fun checkDevice(r: Req): Reply {
        val s = sessions[deviceSessions[r["device_id"]] ?: ""]
        if (s == null || !accounts.containsKey(s.account.id) || !s.account.username.equals(r["username"], true))
            return fail(-2, "No session for this device, please log in")
        if (s.account.locked) return fail(-48, "This account is locked")
        return sessionReply(s, 0, "OK")
    }

    private fun login(r: Req): Reply {
        val a = findAccount(r["username"])
        if (a == null || a.password.isEmpty() || a.password != r["password"])
            return fail(-4, "Incorrect username or password")
        if (a.locked) return fail(-48, "This account is locked")
        return sessionReply(openSession(a, r["device_id"]), 0, "Login successful")
    }

    private fun fastLogin(r: Req): Reply {
        val device = r["device_id"]
        if (device.isEmpty()) return fail(-5, "device_id is required")
        val existing = accounts.values.firstOrNull { it.guestDevice == device }
        val a = existing ?: newAccount("_fastlogin_" + nextId, "").also { it.guestDevice = device }
        return sessionReply(openSession(a, device), if (existing == null) 1 else 0, "Login successful")
    }

    private fun partnerLogin(r: Req, kind: String, partnerId: String, email: String): Reply {
        if (partnerId.isEmpty()) return fail(-5, "Missing $kind id")
        val google = kind == "google"
        val existing = accounts.values.firstOrNull { (if (google) it.googleId else it.facebookId) == partnerId }
        val a = existing ?: newAccount(uniqueName("${kind}_$partnerId"), "").also {
            if (google) {
                it.googleId = partnerId
                it.googleEmail = email
            } else {
                it.facebookId = partnerId
                it.facebookEmail = email
            }
        }
        if (a.locked) return fail(-48, "This account is locked")
        return sessionReply(openSession(a, r["device_id"]), if (existing == null) 1 else 0, "Login successful")
    }

    private fun uniqueName(base: String) = if (byUsername(base) == null) base else suggestions(base).getString(0)

    private fun register(r: Req): Reply {
        val name = r["username"]
        val pw = r["password"]
        if (name.isEmpty() || pw.isEmpty()) return fail(-5, "Username and password are required")
        if (findAccount(name) != null) return fail(-30, "This username already exists", "data" to suggestions(name))
        return sessionReply(openSession(newAccount(name, pw), r["device_id"]), 1, "Registration successful")
    }

    private fun registerMobile(r: Req): Reply {
        val mobile = digits(r["mobile"])
        if (mobile.isEmpty() || r["password"].isEmpty()) return fail(-5, "Mobile number and password are required")
        // OTPs here never expire, although the replies speak of expiry. A register_mobile OTP
        // stays stored until registerMobileActive takes it with the right value, so every further
        // request for that number gets -701 until then. A wrong OTP does not clear it.
        if (otps.containsKey(otpKey("register_mobile", mobile)))
            return fail(-701, "An OTP has already been sent to this number")
        makeOtp("register_mobile", mobile)
        return ok("An OTP has been sent to ${maskMobile(mobile)}")
    }

    private fun registerMobileActive(r: Req): Reply {
        val mobile = digits(r["mobile"])
        takeOtp("register_mobile", mobile, r["otp"], consume = true)
            ?: return fail(-3, "The OTP is incorrect or has expired")
        val existing = findAccount(mobile)
        if (existing != null) {
            if (existing.password != r["password"]) return fail(-4, "Incorrect mobile number or password")
            if (existing.locked) return fail(-48, "This account is locked")
            return sessionReply(openSession(existing, r["device_id"]), 0, "Login successful")
        }
        val a = newAccount(mobile, r["password"]).also {
            it.mobile = mobile
            it.verifiedPhones.add(mobile)
        }
        return sessionReply(openSession(a, r["device_id"]), 1, "Registration successful")
    }

    /** Binding: a user name and password set on the guest account named by user_id (an account id or the guest's
     *  device); another account only from a device logged in to it. */
    private fun bindGuest(r: Req): Reply {
        val id = r["user_id"]
        val a = accounts[id] ?: accounts.values.firstOrNull {
            it.guestDevice.isNotEmpty() && (it.guestDevice == id || it.guestDevice == r["device_id"])
        }
            ?: return fail(-1, "Guest account not found")
        if (a.guestDevice.isEmpty() && sessions[deviceSessions[r["device_id"]] ?: ""]?.account !== a)
            return fail(-2, "Log in to this account on this device first")
        val name = r["username"]
        if (name.isNotEmpty() && !name.equals(a.username, true)) {
            if (findAccount(name) != null) return fail(-30, "This username already exists", "data" to suggestions(name))
            a.username = name
        }
        if (r["password"].isNotEmpty()) a.password = r["password"]
        val wasGuest = a.guestDevice.isNotEmpty()
        a.guestDevice = ""
        return sessionReply(openSession(a, r["device_id"]), if (wasGuest) 1 else 0, "Account updated")
    }

    private fun logout(r: Req): Reply {
        val device = r["device_id"]
        val s = sessions[deviceSessions[device] ?: ""]
        if (s == null || s.account.id != r["user_id"])
            return json(obj("_code" to "0", "message" to "This user is not logged in on this device"))
        sessions.remove(s.token)
        deviceSessions.remove(device)
        return json(obj("_code" to "1", "message" to "Logged out"))
    }

    private fun userInfo(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        return ok("OK", "data" to obj("user_id" to a.id, "username" to a.username, "mobile" to a.mobile,
            "email" to a.email, "facebook_email" to a.facebookEmail, "google_email" to a.googleEmail))
    }

    private fun userInfoByName(r: Req): Reply {
        val a = findAccount(r["username"]) ?: return fail(-1, "Account does not exist")
        return ok("OK", "data" to obj("user_id" to a.id, "username" to a.username, "email" to a.email,
            "mobile" to a.mobile, "email_hide" to maskEmail(a.email), "mobile_hide" to maskMobile(a.mobile),
            "has_password" to a.password.isNotEmpty()))
    }

    private val infoFields =
        listOf("full_name", "mobile", "birthday", "guardian_name", "guardian_mobile", "guardian_birthday")

    /** An OTP is needed when a phone number given is not yet verified for the account; request_id 0 means applied at
     *  once. */
    private fun updateInfo(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        val fields = infoFields.associateWith { r[it] }
        val phones = listOf(r["mobile"], r["guardian_mobile"]).map { digits(it) }.filter { it.isNotEmpty() }
        val unverified = phones.firstOrNull { it !in a.verifiedPhones }
        if (unverified == null) {
            fields.forEach { (k, v) -> a.info.put(k, v) }
            return ok("Your information has been updated", "request_id" to 0)
        }
        val id = nextRequestId++
        val otp = makeOtp("update_info", a.username, " (request_id=$id)")
        updateRequests[id] = Pending(otp, a, fields)
        return ok("An OTP has been sent to ${maskMobile(unverified)}", "request_id" to id)
    }

    private fun updateInfoOtp(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        val p = updateRequests[r["request_id"].toIntOrNull() ?: -1]
        if (p == null || p.account !== a) return fail(-10, "Unknown request_id")
        if (r["otp"] != p.otp) return fail(-3, "The OTP is incorrect or has expired")
        updateRequests.remove(r["request_id"].toInt())
        otps.remove(otpKey("update_info", a.username))
        p.fields.forEach { (k, v) -> a.info.put(k, v) }
        listOf("mobile", "guardian_mobile").map { digits(p.fields[it] ?: "") }.filter { it.isNotEmpty() }
            .forEach { a.verifiedPhones.add(it) }
        return ok("Your information has been updated")
    }

    private fun forgotByEmail(r: Req): Reply {
        val a = findAccount(r["username"]) ?: return fail(-1, "Account does not exist")
        if (a.email.isEmpty()) return fail(-7, "This account has no e-mail address")
        // No mail or reset link is made. This log line is all that happens, and the account is
        // left unchanged.
        println("standin MAIL password reset for ${a.username} sent to ${a.email}")
        return ok("A password reset link has been sent to ${maskEmail(a.email)}")
    }

    /** Checks that the account has a mobile number ending with the digits typed. */
    private fun lastDigitsError(a: Account, typed: String): Reply? = when {
        a.mobile.isEmpty() -> fail(-7, "This account has no mobile number")
        digits(typed).isEmpty() || !digits(a.mobile).endsWith(digits(typed)) ->
            fail(-6, "The digits do not match the account's mobile number")
        else -> null
    }

    private fun forgotByMobile(r: Req): Reply {
        val a = findAccount(r["username"]) ?: return fail(-1, "Account does not exist")
        lastDigitsError(a, r["hidemobile"])?.let { return it }
        return when (r["step"]) {
            "1" -> {
                makeOtp("forgot_password", a.username)
                ok("An OTP has been sent to ${maskMobile(a.mobile)}")
            }
            "2" -> takeOtp("forgot_password", a.username, r["otp"], false)?.let { ok("OTP confirmed") }
                ?: fail(-3, "The OTP is incorrect or has expired")
            "3" -> {
                if (r["new_password"].isEmpty()) return fail(-5, "The new password is required")
                takeOtp("forgot_password", a.username, r["otp"], true)
                    ?: return fail(-3, "The OTP is incorrect or has expired")
                a.password = r["new_password"]
                ok("Your password has been changed")
            }
            else -> fail(-5, "Unknown step")
        }
    }

    private fun delete(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        removeAccount(a)
        return ok("Your account has been deleted")
    }

    private fun deleteByEmail(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        if (a.email.isEmpty()) return fail(-7, "This account has no e-mail address")
        removeAccount(a)
        // The confirmation mail exists only as this log line, as in forgotByEmail.
        println("standin MAIL deletion of ${a.username} confirmed to ${a.email}")
        return ok("Your account has been deleted; a confirmation was sent to ${maskEmail(a.email)}")
    }

    /** Step 1 sends an OTP; step 2 deletes with it. The SDK takes its OTP from forgot_by_mobile step 1, which is
     *  accepted too. */
    private fun deleteByMobile(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        lastDigitsError(a, r["hidemobile"])?.let { return it }
        if (r["step"] == "1") {
            makeOtp("delete_account", a.username)
            return ok("An OTP has been sent to ${maskMobile(a.mobile)}")
        }
        (takeOtp("delete_account", a.username, r["otp"], true)
            ?: takeOtp("forgot_password", a.username, r["otp"], true))
            ?: return fail(-3, "The OTP is incorrect or has expired")
        removeAccount(a)
        return ok("Your account has been deleted")
    }

    private fun uploadImage(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        val bytes = runCatching { Base64.getMimeDecoder().decode(r["ibase64"].substringAfter("base64,")) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return fail(-5, "Invalid image data")
        a.avatar = bytes
        return ok("Upload successful")
    }

    private fun roleExist(r: Req): Reply =
        json(obj("result" to true, "exist" to if (accounts.containsKey(r["roleId"])) 1 else 0, "message" to "OK"))

    /** code 1011: the account has not entered a sponsor code yet; 1000: it has. */
    private fun sponsorNewInfo(r: Req): Reply {
        val a = accounts[r["gameAccount"]]
            ?: return json(obj("code" to "1001", "message" to "Account not found", "data" to ""))
        return if (a.sponsorCode.isEmpty())
            json(obj("code" to "1011", "message" to "No sponsor code yet", "data" to obj("gameAccount" to a.id)))
        else json(obj("code" to "1000", "message" to "Sponsor code already entered",
            "data" to obj("sponsorCode" to a.sponsorCode)))
    }

    private fun sponsorStart(r: Req): Reply {
        val a = accounts[r["gameAccount"]] ?: return code(1001, "Account not found", "", 400)
        val codes = data.optJSONArray("kolCodes") ?: JSONArray()
        val kol = (0 until codes.length()).map { codes.getJSONObject(it) }
            .firstOrNull { it.optString("code").equals(r["sponsorCode"], true) }
            ?: return code(1012, "This sponsor code does not exist", "", 400)
        if (a.sponsorCode.isNotEmpty() && !a.sponsorCode.equals(kol.getString("code"), true))
            return code(1013, "A sponsor code was already entered", "", 400)
        a.sponsorCode = kol.getString("code")
        return code(0, "Sponsor code accepted", obj("sponsorCode" to a.sponsorCode))
    }

    private fun authenTokenSdk(r: Req): Reply {
        val a = accounts[r["user_id"]]?.takeIf { it.username.equals(r["user_name"], true) }
            ?: return code(-1, "User not found", obj(), 400)
        val token = "kol-" + UUID.randomUUID().toString().replace("-", "")
        kolTokens[token] = a
        return code(0, "OK", obj("token" to token))
    }

    private fun submitSupport(r: Req): Reply {
        val a = kolTokens[r.bearer] ?: return code(401, "Invalid token", "", 401)
        val entry = obj("id" to ++supportCount, "user_id" to a.id, "code" to r["code"], "serviceId" to r["serviceId"],
            "type" to r["type"])
        return code(0, "Support submitted", entry)
    }

    private fun products(r: Req): Reply {
        bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        return ok("OK", "data" to section("products"))
    }

    private fun product(id: String): JSONObject? {
        val list = data.optJSONArray("products") ?: return null
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("productid") == id }
    }

    /** Logs a store purchase (already consumed on the device) as a transaction of the account, once a test has marked
     *  its purchase token paid (markPaid): the billing stand-in refuses any other. */
    private fun fromInapp(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        val productId = r["verification_info"].split('|').getOrNull(1)?.ifEmpty { null } ?: r["amount"]
        val p = product(productId) ?: return fail(-11, "Unknown product $productId")
        val txId = r["transaction_id"]
        if (txId.isEmpty() || txId == "null") return fail(-5, "transaction_id is required")
        val token = r["verification_info"].split('|').getOrNull(2) ?: ""
        if (token !in paid) return fail(-12, "The purchase has not been paid")
        val record = a.purchases.firstOrNull { it.getString("transactionId") == txId } ?: obj(
            "transactionId" to txId, "productId" to productId, "amount" to p.optString("price"),
            "currency" to p.optString("currency"), "gameCurrency" to p.optDouble("gameCurrency"),
            "orderId" to r["partner_info"], "purchaseTime" to System.currentTimeMillis().toString()
        ).also { a.purchases.add(it) }
        return ok("Purchase recorded", "data" to JSONObject(record.toString()))
    }

    /** Without a transaction id: the account's purchases after the last saved one. With one: saves it as the last. */
    private fun lpm(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return code(-2, "Invalid access token", JSONArray())
        val saved = r["lastTransactionId"].ifEmpty { r["transaction_id"] }
        if (saved.isNotEmpty()) {
            if (a.purchases.none { it.getString("transactionId") == saved })
                return code(-1, "Unknown transaction", obj())
            a.syncedTransactionId = saved
            return code(0, "Saved", obj("lastTransactionId" to saved))
        }
        val from = a.purchases.indexOfFirst { it.getString("transactionId") == a.syncedTransactionId } + 1
        return code(0, "OK", JSONArray(a.purchases.drop(from).map { JSONObject(it.toString()) }))
    }

    private fun trackingLog(r: Req): Reply {
        val event = (r.json as? JSONObject) ?: JSONObject(r.params as Map<*, *>)
        tracking.add(event)
        return code(0, "OK", tracking.size.toString())
    }

    /** data: standard Base64 of the UTF-8 JSON {"tracking_partners":[{appId, apiUrl, events}]}, one per ThinkingData
     *  partner asked for. */
    private fun trackingInfo(r: Req): Reply {
        val asked = (r.json as? JSONObject)?.optJSONArray("tracking_partners")
            ?: runCatching { JSONArray(r["tracking_partners"]) }.getOrNull() ?: JSONArray()
        val td = section("thinkingData") as JSONObject
        val out = JSONArray()
        for (i in 0 until asked.length()) {
            val p = asked.get(i)
            if (!p.toString().contains("thinking", true)) continue
            val src = p as? JSONObject ?: JSONObject()
            out.put(obj("appId" to src.optString("appId", td.optString("appId")),
                "apiUrl" to src.optString("apiUrl", td.optString("apiUrl")), "events" to td.optJSONArray("events")))
        }
        if (out.length() == 0) return code(0, "No tracking partner", "")
        val text = obj("service_id" to r["service_id"], "tracking_partners" to out).toString()
        return code(0, "OK", Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)))
    }

    private fun thinkingData(r: Req): Reply {
        val body = r.json ?: JSONObject(r.params as Map<*, *>)
        val batch = (body as? JSONObject)?.optJSONArray("data") ?: body as? JSONArray
        if (batch != null) for (i in 0 until batch.length()) batch.optJSONObject(i)?.let { thinking.add(it) }
        else thinking.add(body as JSONObject)
        return json(obj("code" to 0, "message" to "OK"))
    }

    private fun confirmDeeplink(r: Req): Reply {
        val a = bySession(r["access_token"]) ?: return fail(-2, "Invalid access token")
        return ok("OK", "data" to obj("user_id" to a.id, "payload" to r["payload"]))
    }

    private fun rows(name: String, serverId: String): List<JSONObject> {
        val all = section(name) as? JSONArray ?: JSONArray()
        return (0 until all.length()).map { all.getJSONObject(it) }
            .filter { serverId.isEmpty() || serverId == "0" || it.optString("serverId") == serverId }
    }

    private fun ranked(list: List<JSONObject>, vararg keys: String): JSONArray {
        val sorted = list.sortedWith(
            compareByDescending<JSONObject> { it.optLong(keys[0]) }.thenByDescending { it.optLong(keys[1]) })
        return JSONArray(sorted.mapIndexed { i, o -> JSONObject(o.toString()).put("position", i + 1) })
    }

    private fun roleRanking(r: Req): Reply {
        val keys = if (r["type"] == "2") arrayOf("level", "power") else arrayOf("power", "level")
        return code(0, "OK", ranked(rows("roles", r["serverId"]), *keys))
    }

    private fun guildRanking(r: Req) = code(0, "OK", ranked(rows("guilds", r["serverId"]), "power", "level"))

    private fun newsItems(): List<JSONObject> {
        val all = section("news") as? JSONArray ?: JSONArray()
        val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        return (0 until all.length()).map { all.getJSONObject(it) }.sortedByDescending { it.optLong("publishDateInt") }
            .onEach { it.put("publishDate", fmt.format(Date(it.optLong("publishDateInt") * 1000))) }
    }

    /** contentType -1: all, 1: events, 0: other news; pageindex is 1-based. */
    private fun news(r: Req): Reply {
        val type = r["contentType"].toIntOrNull() ?: -1
        val size = r["pagesize"].toIntOrNull()?.coerceAtLeast(1) ?: 15
        val page = r["pageindex"].toIntOrNull()?.coerceAtLeast(1) ?: 1
        val items = newsItems().filter { type == -1 || it.optBoolean("isEvent") == (type == 1) }
        val out = items.drop((page - 1) * size).take(size)
            .map { o -> JSONObject(o.toString()).apply { remove("detail") } }
        return code(0, "OK", JSONArray(out))
    }

    private fun newsDetail(r: Req): Reply {
        val item = newsItems().firstOrNull { it.optString("id") == r["id"] }
            ?: return code(-1, "News not found", JSONObject.NULL)
        return code(0, "OK", item)
    }

    /** A placeholder that shows: a 64x32 PNG of one opaque colour worked out from the file name, so that two images
     *  differ; 404 for a name that the data file does not hold. */
    private fun image(r: Req): Reply {
        val name = r.path.substringAfter("/images/")
        if (name !in imageNames) return notFound("No such image")
        val img = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 32, IntArray(64 * 32) { name.hashCode() and 0xFFFFFF }, 0, 64)
        val png = ByteArrayOutputStream()
        ImageIO.write(img, "png", png)
        return Reply(200, "", "image/png", png.toByteArray())
    }

    companion object {
        private val LOGGED = listOf("username", "user_name", "mobile", "password", "new_password", "user_id",
            "account_id", "device_id", "step", "hidemobile", "otp", "request_id", "googleId", "facebookId", "amount",
            "transaction_id", "lastTransactionId", "eventName", "serviceId", "service_id", "serverId", "type", "id",
            "gameAccount", "roleId", "sponsorCode", "code", "full_name", "guardian_mobile")

        /** Starts on [port] (0 = a free one) with the data file, read from [dataFile] or found beside this source. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataFile: File? = null): StandInServer =
            StandInServer(JSONObject(readData(dataFile)), port).also { it.http.start() }

        private fun readData(file: File?): String {
            file?.let { return it.readText() }
            StandInServer::class.java.getResource("/standin-data.json")?.let { return it.readText() }
            return File("stubs/server/standin-data.json").readText()
        }

        /** Usage: StandInServer [port (default 8080)] [data file]. Runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let { File(it) })
            println("standin listening on ${server.baseUrl}")
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread {
                server.stop()
                done.countDown()
            })
            done.await()
        }
    }
}

package com.brileren.internal

/**
 * The SDK configuration sent by the server. ConfigParser writes each key into the shared
 * configuration (the companion, also reached as SdkConfig.instance); a new SdkConfig() is a blank
 * one with the defaults below.
 */
open class SdkConfig {
    private var showLog = false
    private var serviceId = 0L
    // Pipe-separated language codes, e.g. "vi|en|zh"
    private var language = ""
    private var clientIp = ""
    private var minVersion = 0
    private var enableItoxi = 0
    private var enablePlayTime = 0
    private var loginMethodList = ArrayList<String>()
    var registerMethods: ArrayList<String>? = null
        private set
    private var gameCurrency: GameCurrencyInfo? = null
    private var paymentMethods: ArrayList<PaymentMethod>? = null

    fun setShowLog(showLog: Boolean) { this.showLog = showLog }
    fun getEnableLog(): Boolean = showLog

    fun setServiceId(serviceId: Long) { this.serviceId = serviceId }
    fun getServiceId(): Long = serviceId

    fun setLanguage(language: String) { this.language = language }
    fun getLanguages(): String = language

    fun setClientIp(clientIp: String) { this.clientIp = clientIp }
    fun getClientIp(): String = clientIp

    fun setMinVersionAndroid(version: Int) { minVersion = version }
    val minVersionAndroid: Int get() = minVersion

    // 1 turns the KOL popup on
    fun setEnableItoxi(mode: Int) { enableItoxi = mode }
    val itoxiMode: Int get() = enableItoxi

    fun setEnablePlayTime(enable: Int) { enablePlayTime = enable }

    fun setLoginMethods(methods: ArrayList<String>) { loginMethodList = methods }
    val loginMethods: List<String> get() = loginMethodList

    // The register methods ("USERNAME", "MOBILE").
    fun setRegisterMethods(methods: ArrayList<String>) { registerMethods = methods }

    fun setGameCurrency(currency: GameCurrencyInfo) { gameCurrency = currency }
    val currencyInfo: GameCurrencyInfo? get() = gameCurrency

    fun setPaymentMethods(methods: ArrayList<PaymentMethod>) { paymentMethods = methods }
    fun getPaymentMethods(): ArrayList<PaymentMethod>? = paymentMethods

    companion object : SdkConfig() {
        @JvmField
        val instance: SdkConfig = this

        fun getInstance(): SdkConfig = this
    }
}

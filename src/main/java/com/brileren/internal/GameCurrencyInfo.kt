package com.brileren.internal

/**
 * The game's currency from the server configuration ("gameCurrency": data and type).
 */
class GameCurrencyInfo {
    var data: String? = null
    var type: String? = null

    /** The purchase screen reads the currency's data under this name. */
    val value: String? get() = data
}

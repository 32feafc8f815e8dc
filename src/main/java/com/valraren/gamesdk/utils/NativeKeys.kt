package com.valraren.gamesdk.utils

import android.content.Context
import com.brileren.internal.SdkUtils

/**
 * Keys the host app holds for the SDK.
 */
object NativeKeys {
    /** The bearer token of the KOL requests: the host's "kol_token" meta-data, "" without it. */
    fun getKolToken(context: Context): String = SdkUtils.metaData(context)?.get("kol_token")?.toString() ?: ""
}

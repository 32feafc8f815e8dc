package com.valraren.gamesdk.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Keys the host app holds for the SDK.
 */
object NativeKeys {
    /** The bearer token of the KOL requests: the host's "kol_token" meta-data, "" without it. */
    fun getKolToken(context: Context): String {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get("kol_token")?.toString() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}

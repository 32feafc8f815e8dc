package com.brileren.internal

/*
 * The encrypted store and its editor under the other names the screens create them by.
 */
typealias PreferenceStore = EncryptedSharedPreferences
typealias PreferenceStorage = EncryptedSharedPreferences

typealias PreferenceEditor = EncryptedSharedPreferences.CacheManager
typealias PreferenceCache = EncryptedSharedPreferences.CacheManager
typealias PreferenceStoreEditor = EncryptedSharedPreferences.CacheManager

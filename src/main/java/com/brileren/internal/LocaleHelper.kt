package com.brileren.internal

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The language the SDK's screens use: saved in the PreferenceHelper store and applied to a
 * context's resources.
 */
object LocaleHelper {

    /** The saved language code, "" when none was chosen. */
    fun getLanguage(context: Context?): String = PreferenceHelper.getInstance(context)?.getLanguage() ?: ""

    /** Saves the language and applies it to context. */
    fun setLanguage(context: Context, language: String) {
        PreferenceHelper.getInstance(context)?.saveLanguage(language)
        updateLocale(context)
    }

    /** A context whose resources use language; context itself when no language is given. */
    fun applyLanguage(context: Context, language: String): Context {
        if (language.isEmpty()) return context
        return context.createConfigurationContext(configuration(context, language))
    }

    /** Applies the saved language to the resources context already holds. */
    @Suppress("DEPRECATION")
    fun updateLocale(context: Context) {
        val language = getLanguage(context)
        if (language.isEmpty()) return
        context.resources.updateConfiguration(configuration(context, language), context.resources.displayMetrics)
    }

    /** context's configuration with language as its locale, which also becomes the default one. */
    private fun configuration(context: Context, language: String): Configuration {
        val locale = Locale(language)
        Locale.setDefault(locale)
        return Configuration(context.resources.configuration).apply { setLocale(locale) }
    }
}

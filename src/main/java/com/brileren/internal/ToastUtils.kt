package com.brileren.internal

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows a string resource as a toast. The text is taken from textContext when given, which may
 * carry the SDK's chosen language, and the toast is shown on context.
 */
object ToastUtils {
    fun showToast(context: Context?, @StringRes message: Int, textContext: Context?, duration: Int) {
        if (context == null) return
        Toast.makeText(context, (textContext ?: context).getString(message), duration).show()
    }
}

package com.brileren.internal

/**
 * The web page inside DetailDialogFragment: WebFragment loads a "link" that holds "http".
 */
internal typealias WebViewFragment = WebFragment

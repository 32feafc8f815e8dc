package com.brileren.internal

/**
 * AuthenActivity's "frag_dialog_webview" screen: the web page of "WEBVIEW_LINK" in the dialog
 * layout that DetailDialogFragment shows.
 */
typealias DialogWebviewFragment = DetailDialogFragment

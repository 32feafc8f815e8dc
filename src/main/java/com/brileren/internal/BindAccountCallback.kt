package com.brileren.internal

/**
 * Callback of the bind-account dialog shown to a guest (DialogUtils.showBindAccountDialog).
 */
typealias BindAccountCallback = ClickCallback

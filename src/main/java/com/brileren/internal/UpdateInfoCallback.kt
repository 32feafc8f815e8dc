package com.brileren.internal

/**
 * Callback of the update-info reminder dialog (DialogUtils.showUpdateInfoDialog).
 */
typealias UpdateInfoCallback = ClickCallback

package com.brileren.internal

/**
 * Shown after a guest account has been bound to a user name. It reads the same arguments as the
 * screen after a registration (user name, password, session) and ends the same way, so it is
 * that screen.
 */
typealias BindAccountFragment = RegisterSuccessFragment

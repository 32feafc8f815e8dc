package com.brileren.internal

import android.content.Context
import androidx.fragment.app.Fragment

/** The context of a fragment that is attached. */
fun contextOf(fragment: Fragment): Context = fragment.requireContext()

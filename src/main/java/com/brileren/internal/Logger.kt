package com.brileren.internal

/** The debug log with a tag per message. */
typealias Logger = DebugLogger2

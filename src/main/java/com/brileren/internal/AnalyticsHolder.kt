package com.brileren.internal

// The global analytics handle is AnalyticsLogger itself.
typealias AnalyticsHolder = AnalyticsLogger

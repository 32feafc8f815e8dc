package com.brileren.internal

/**
 * One news article: its title, HTML content and times.
 */
class NewsDetail(
    val title: String,
    val content: String,
    val publishDateInt: Long,
    val isEvent: Boolean,
    val eventEndTimeInt: Long
) {
    /** The publish time in seconds. */
    val publishTimestamp: Long = publishDateInt

    fun hasPublishDateInt(): Boolean = publishDateInt > 0
}

package com.brileren.internal

/**
 * One row of the news or event list. The two *Int times are unix times as the server sends them.
 */
class NewsItem(
    val id: Int,
    val title: String,
    val publishDate: String,
    val imageUrl: String,
    val publishDateInt: Long,
    val eventEndTimeInt: Long
)

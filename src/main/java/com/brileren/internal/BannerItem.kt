package com.brileren.internal

/**
 * One banner or popup advert. link is a web address, or a news id when it is a number; type tells
 * how a web link opens ("web-view" in the app, otherwise the browser).
 */
class BannerItem(
    @get:JvmName("id") val id: Int,
    val level: Int,
    val title: String,
    val imageUrl: String,
    val link: String,
    val type: String
) {
    fun getId(): Int = id
}

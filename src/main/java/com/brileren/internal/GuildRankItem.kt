package com.brileren.internal

/**
 * One row of the guild ranking.
 */
class GuildRankItem(
    private val position: Int,
    private val serverName: String,
    private val name: String,
    private val power: Long,
    private val level: Int,
    private val ceo: String
) {
    fun getRank(): Int = position
    fun getServer(): String = serverName
    fun getName(): String = name
    fun getPower(): Long = power
    fun getLevel(): Int = level

    /** The guild master, shown in the column that the role ranking uses for VIP. */
    fun getMaster(): String = ceo
}

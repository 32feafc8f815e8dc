/*
 * Holds one ranking row as read-only values set at construction and read back through accessor
 * methods.
 */
package com.brileren.internal

/**
 * One row of the power or level ranking.
 */
class RankItem(
    private val position: Int,
    private val serverName: String,
    private val roleName: String,
    private val power: Long,
    private val level: Int,
    private val vip: Int
) {
    fun rank(): Int = position
    fun serverName(): String = serverName
    /**
     * Returns the constructor's roleName argument.
     */
    fun playerName(): String = roleName
    fun combatPower(): Long = power
    fun level(): Int = level
    fun vipLevel(): Int = vip
}

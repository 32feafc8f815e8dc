package com.brileren.internal

/**
 * A game server; id 0 stands for all servers.
 */
class ServerItem(val id: Int, val name: String)

/*
 * Navigation key that carries a server's name, host, port and credentials; autoConnect defaults to
 * false.
 */
package com.obberio.cq

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ConnectScreen(
    val serverName: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val autoConnect: Boolean = false
) : NavKey

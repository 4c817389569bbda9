package com.obberio.cq

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The server picked on Connections that has no saved credentials yet; the join screen asks for
 * the name to connect with.
 */
@Serializable
data class JoinServer(
    val serverName: String,
    val host: String,
    val port: Int
) : NavKey

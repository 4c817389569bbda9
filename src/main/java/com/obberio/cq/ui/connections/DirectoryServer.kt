package com.obberio.cq.ui.connections

/** A server the Connections tab lists, from the directory or from the saved servers. */
data class DirectoryServer(
    val name: String,
    val host: String,
    val port: Int
)

/*
 * Contract for the app's data: a stream of strings plus suspend calls that look up and store saved
 * servers.
 */
package com.obberio.cq.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
    suspend fun getServers(): List<SavedServer>
    /**
     * Returns null when no server matches that host and port.
     */
    suspend fun getServerFor(host: String, port: Int): SavedServer?
    suspend fun addServer(server: SavedServer)
    suspend fun saveJoinCredentials(name: String, host: String, port: Int, username: String, password: String)
}

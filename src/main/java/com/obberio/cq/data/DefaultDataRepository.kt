/*
 * Implements DataRepository over AppDatabase's saved-server DAO, storing servers as entities and
 * converting them to SavedServer when read. saveJoinCredentials updates or inserts by host and
 * port.
 */
package com.obberio.cq.data

import android.content.Context
import com.obberio.cq.App
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow

class DefaultDataRepository(private val context: Context? = null) : DataRepository {

    // Falls back to the application context when no context was given
    private val db: AppDatabase = context?.let { AppDatabase.getDatabase(it) }
        ?: AppDatabase.getDatabase(App.context)

    /**
     * Emits one fixed list and completes; it never touches the database.
     */
    override val data: Flow<List<String>> = flow {
        emit(listOf("Connected"))
    }

    override suspend fun addServer(server: SavedServer) {
        db.savedServerDao().insert(server.toEntity())
    }

    override suspend fun getServers(): List<SavedServer> {
        // Takes only the first list the DAO flow emits, giving a one-off snapshot; if the flow
        // ends without emitting, the result is empty.
        return db.savedServerDao().getAllServers()
            .firstOrNull()
            ?.map { it.toSavedServer() } ?: emptyList()
    }

    override suspend fun getServerFor(host: String, port: Int): SavedServer? {
        return db.savedServerDao().getServerByHostAndPort(host, port)?.toSavedServer()
    }

    override suspend fun saveJoinCredentials(
        name: String,
        host: String,
        port: Int,
        username: String,
        password: String
    ) {
        val dao = db.savedServerDao()
        // Host and port together identify a server: a match gets new name and credentials plus a
        // fresh updatedAt with other fields kept, otherwise a new row is inserted.
        val existing = dao.getServerByHostAndPort(host, port)
        if (existing != null) {
            dao.update(
                existing.copy(
                    name = name,
                    username = username,
                    password = password,
                    updatedAt = System.currentTimeMillis()
                )
            )
        } else {
            dao.insert(
                SavedServer(
                    name = name,
                    host = host,
                    port = port,
                    username = username,
                    password = password
                ).toEntity()
            )
        }
    }
}

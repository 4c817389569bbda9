/*
 * Room DAO for the saved_servers table. getAllServers returns a Flow that Room re-emits after each
 * change to the table. The single-row lookups return null when nothing matches. insert replaces
 * any row with the same primary key and returns that row's ID.
 */
package com.obberio.cq.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedServerDao {
    /**
     * Sorting happens in SQL, so collectors receive every emission already ordered by name.
     */
    @Query("SELECT * FROM saved_servers ORDER BY name ASC")
    fun getAllServers(): Flow<List<SavedServerEntity>>

    /**
     * Returns null rather than throwing when no row has this id.
     */
    @Query("SELECT * FROM saved_servers WHERE id = :id")
    suspend fun getServerById(id: Long): SavedServerEntity?

    @Query("SELECT * FROM saved_servers WHERE host = :host AND port = :port LIMIT 1")
    suspend fun getServerByHostAndPort(host: String, port: Int): SavedServerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(server: SavedServerEntity): Long

    /**
     * Matches the row by primary key; if no row matches, nothing is written.
     */
    @Update
    suspend fun update(server: SavedServerEntity)

    /**
     * Deletes by primary key, so only the entity's id has to match.
     */
    @Delete
    suspend fun delete(server: SavedServerEntity)

    /**
     * Clears the whole table, and any getAllServers collectors then receive an empty list.
     */
    @Query("DELETE FROM saved_servers")
    suspend fun deleteAll()
}

/*
 * Room table row for a saved server, plus mappers to and from the SavedServer model. With
 * autoGenerate, an id of 0 lets Room assign a new key on insert. The mappers carry the shared
 * fields across, and the timestamps exist only on the entity side.
 */
package com.obberio.cq.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_servers")
data class SavedServerEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

/**
 * Drops createdAt and updatedAt, so converting back with toEntity cannot restore the original
 * timestamps.
 */
fun SavedServerEntity.toSavedServer() = SavedServer(
    id = id,
    name = name,
    host = host,
    port = port,
    username = username,
    password = password
)

/**
 * createdAt takes the model's id, which by default is the time the SavedServer was built;
 * updatedAt is always reset to now.
 */
fun SavedServer.toEntity() = SavedServerEntity(
    id = id,
    name = name,
    host = host,
    port = port,
    username = username,
    password = password,
    createdAt = id,
    updatedAt = System.currentTimeMillis()
)

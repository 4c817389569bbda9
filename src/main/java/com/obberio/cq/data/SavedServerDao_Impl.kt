package com.obberio.cq.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The DAO implementation Room's annotation processor would generate for SavedServerDao, against
 * the saved_servers schema that AppDatabase_Impl creates (created_at / updated_at columns).
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class SavedServerDao_Impl(
  private val __db: RoomDatabase,
) : SavedServerDao {
  private val __insertAdapterOfSavedServerEntity = object : EntityInsertAdapter<SavedServerEntity>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `saved_servers` (`id`,`name`,`host`,`port`,`username`,`password`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: SavedServerEntity) =
        bindAll(statement, entity)
  }

  private val __deleteAdapterOfSavedServerEntity = object : EntityDeleteOrUpdateAdapter<SavedServerEntity>() {
    override fun createQuery(): String = "DELETE FROM `saved_servers` WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: SavedServerEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfSavedServerEntity = object : EntityDeleteOrUpdateAdapter<SavedServerEntity>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `saved_servers` SET `id` = ?,`name` = ?,`host` = ?,`port` = ?,`username` = ?,`password` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: SavedServerEntity) {
      bindAll(statement, entity)
      statement.bindLong(9, entity.id)
    }
  }

  private fun bindAll(statement: SQLiteStatement, entity: SavedServerEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.host)
    statement.bindLong(4, entity.port.toLong())
    statement.bindText(5, entity.username)
    statement.bindText(6, entity.password)
    statement.bindLong(7, entity.createdAt)
    statement.bindLong(8, entity.updatedAt)
  }

  private fun readAll(statement: SQLiteStatement): List<SavedServerEntity> {
    val _id = getColumnIndexOrThrow(statement, "id")
    val _name = getColumnIndexOrThrow(statement, "name")
    val _host = getColumnIndexOrThrow(statement, "host")
    val _port = getColumnIndexOrThrow(statement, "port")
    val _username = getColumnIndexOrThrow(statement, "username")
    val _password = getColumnIndexOrThrow(statement, "password")
    val _createdAt = getColumnIndexOrThrow(statement, "created_at")
    val _updatedAt = getColumnIndexOrThrow(statement, "updated_at")
    val _result = mutableListOf<SavedServerEntity>()
    while (statement.step()) {
      _result.add(SavedServerEntity(statement.getLong(_id), statement.getText(_name),
          statement.getText(_host), statement.getLong(_port).toInt(), statement.getText(_username),
          statement.getText(_password), statement.getLong(_createdAt), statement.getLong(_updatedAt)))
    }
    return _result
  }

  override fun getAllServers(): Flow<List<SavedServerEntity>> =
      createFlow(__db, false, arrayOf("saved_servers")) { _connection ->
        _connection.prepare("SELECT * FROM saved_servers ORDER BY name ASC").use { readAll(it) }
      }

  override suspend fun getServerById(id: Long): SavedServerEntity? =
      performSuspending(__db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM saved_servers WHERE id = ?").use { _stmt ->
          _stmt.bindLong(1, id)
          readAll(_stmt).firstOrNull()
        }
      }

  override suspend fun getServerByHostAndPort(host: String, port: Int): SavedServerEntity? =
      performSuspending(__db, true, false) { _connection ->
        _connection.prepare("SELECT * FROM saved_servers WHERE host = ? AND port = ? LIMIT 1").use { _stmt ->
          _stmt.bindText(1, host)
          _stmt.bindLong(2, port.toLong())
          readAll(_stmt).firstOrNull()
        }
      }

  override suspend fun insert(server: SavedServerEntity): Long =
      performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSavedServerEntity.insertAndReturnId(_connection, server)
      }

  override suspend fun update(server: SavedServerEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfSavedServerEntity.handle(_connection, server)
    }
  }

  override suspend fun delete(server: SavedServerEntity) {
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfSavedServerEntity.handle(_connection, server)
    }
  }

  override suspend fun deleteAll() {
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare("DELETE FROM saved_servers").use { it.step() }
    }
  }

  companion object {
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

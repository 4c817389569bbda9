/*
 * Implements the app's Room database for the single `saved_servers` table. Room obtains the open
 * delegate from `createOpenDelegate` when it opens the file. The delegate creates or drops the
 * tables and, on open, checks that the existing table matches the expected columns.
 * `createInvalidationTracker` sets up change tracking for `saved_servers`, and `onOpen` starts it
 * on the connection. The DAO is built once, on first request, and reused after that.
 */
package com.obberio.cq.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["ClassName", "RemoveRedundantQualifierName", "LocalVariableName", "UNCHECKED_CAST"])
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * `lazy` defaults to synchronized initialisation, so concurrent first calls to
   * `savedServerDao()` still share one instance.
   */
  private val _savedServerDao: Lazy<SavedServerDao> = lazy {
    SavedServerDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1. The first hash is the same identity hash that `createAllTables` writes
    // into `room_master_table`, which lets Room detect a schema that no longer matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "d1ee059169c8835ca8cef823fddbbfb3", "b040937e369bad55756567967ca9063e") {
      override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_servers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed key 42 together with INSERT OR REPLACE keeps exactly one identity row, even if
        // this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1ee059169c8835ca8cef823fddbbfb3')")
      }

      override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped here; `room_master_table` is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `saved_servers`")
      }

      override fun onCreate(connection: SQLiteConnection) {
      }

      override fun onOpen(connection: SQLiteConnection) {
        // Hooks the invalidation tracker to this connection so observers are told about writes to
        // `saved_servers`.
        internalInitInvalidationTracker(connection)
      }

      override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
      }

      override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each Column gives name, type, not-null, primary-key position, default value and origin.
      // Only `id` has position 1, marking it as the sole key column.
      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSavedServers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedServers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSavedServers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsSavedServers.put("host", TableInfo.Column("host", "TEXT", true, 0, null, 1))
        _columnsSavedServers.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, 1))
        _columnsSavedServers.put("username", TableInfo.Column("username", "TEXT", true, 0, null, 1))
        _columnsSavedServers.put("password", TableInfo.Column("password", "TEXT", true, 0, null, 1))
        _columnsSavedServers.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0,
            null, 1))
        _columnsSavedServers.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysSavedServers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedServers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedServers: TableInfo = TableInfo("saved_servers", _columnsSavedServers,
            _foreignKeysSavedServers, _indicesSavedServers)
        // Reads the live table's actual layout so it can be compared field by field with the
        // expected layout.
        val _existingSavedServers: TableInfo = read(connection, "saved_servers")
        // On a mismatch, the result carries both layouts in its message to show exactly which
        // columns differ.
        if (!_infoSavedServers.equals(_existingSavedServers)) {
          return RoomOpenDelegate.ValidationResult(false,
              "saved_servers(com.obberio.cq.data.SavedServerEntity).\n Expected:\n" +
              _infoSavedServers + "\n Found:\n" + _existingSavedServers)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // There are no shadow or view tables, so the tracker watches `saved_servers` only.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "saved_servers")
  }

  public override fun clearAllTables() {
    // `false` says no foreign keys need handling while clearing.
    super.performClear(false, "saved_servers")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SavedServerDao::class, SavedServerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty because the schema defines no auto-migrations.
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun savedServerDao(): SavedServerDao = _savedServerDao.value
}

package com.obberio.cq.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The Room database for the app.
 */
@Database(entities = [SavedServerEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Provides access to the SavedServerDao.
     * @return An instance of SavedServerDao.
     */
    abstract fun savedServerDao(): SavedServerDao

    companion object {
        // @Volatile annotation ensures that the value of INSTANCE is always up-to-date
        // and the same for all threads (writes are visible to other threads immediately).
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Creates or returns an existing instance of the AppDatabase.
         * This method is thread-safe.
         *
         * @param context The application context.
         * @return The singleton instance of the AppDatabase.
         */
        fun getDatabase(context: Context): AppDatabase {
            // Return the existing instance if it's already been created.
            return INSTANCE ?: synchronized(this) {
                // Second check inside the lock: a thread that waited here reuses the instance
                // another thread just built. The application context keeps the singleton from
                // holding an Activity.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cq_database"
                ).build()
                // Assigned before returning so later callers take the lock-free path above.
                INSTANCE = instance
                instance
            }
        }
    }
}

/*
 * Room database holding the History and Position tables, reached through one lazily built instance
 * whose two DAOs serve answer history and category progress.
 */
package com.miberel.siaptpa.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [History::class, Position::class], version = 1, exportSchema = false)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao
    abstract fun positionDao(): PositionDao

    companion object {
        @Volatile
        private var INSTANCE: HistoryDatabase? = null

        // One database for the whole app; callers query it off the main thread.
        fun getInstance(context: Context): HistoryDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    HistoryDatabase::class.java,
                    "history.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}

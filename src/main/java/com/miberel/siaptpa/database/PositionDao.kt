/*
 * Reads and writes the saved progress row of each category.
 */
package com.miberel.siaptpa.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PositionDao {
    @Query("SELECT * FROM Position WHERE categoryId = :categoryId")
    fun getLastPosition(categoryId: Int): Position?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(position: Position)

    /**
     * Changes nothing when the category has no row yet, so a first position needs insert.
     */
    @Query("UPDATE Position SET lastPosition = :lastPosition WHERE categoryId = :categoryId")
    fun update(categoryId: Int, lastPosition: Int)
}

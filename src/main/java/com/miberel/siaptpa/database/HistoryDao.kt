package com.miberel.siaptpa.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {
    @Query("SELECT * FROM History")
    fun getAll(): List<History>

    @Query("SELECT * FROM History WHERE questionId = :questionId")
    fun findById(questionId: Int): History?

    // One answer can be saved twice at once, so a second insert of the same question replaces it.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(history: History)

    @Query("UPDATE History SET duration = :duration, correct = :correct WHERE questionId = :questionId")
    fun update(questionId: Int, duration: Int, correct: Boolean)
}

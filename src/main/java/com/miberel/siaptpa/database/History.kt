package com.miberel.siaptpa.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per question: the latest attempt's duration in seconds and result.
 */
@Entity
data class History(
    @PrimaryKey var questionId: Int,
    var duration: Int,
    var correct: Boolean
)

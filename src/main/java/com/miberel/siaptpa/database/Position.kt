package com.miberel.siaptpa.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The furthest question index answered in a category.
 */
@Entity
data class Position(
    @PrimaryKey var categoryId: Int,
    var lastPosition: Int
)

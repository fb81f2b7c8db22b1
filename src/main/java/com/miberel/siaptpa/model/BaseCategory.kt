package com.miberel.siaptpa.model

/**
 * A base category as the backend sends it: its name and the categories under it.
 */
data class BaseCategory(
    var parent: String,
    var childs: List<Category>
)

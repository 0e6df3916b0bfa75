/*
 * Schema version and last-change record; id defaults to 1, so rows built without an id share one
 * key.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "metadata")
data class Metadata(
    @PrimaryKey val id: Int = 1,
    val schemaVersion: Int,
    val lastModifiedAt: String,
    val lastModifiedBy: String
)

/*
 * Single-row Room table of sync bookkeeping flags; rows built without an id all share key 1.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncState(
    @PrimaryKey val id: Int = 1,
    val lastSyncVersion: String = "",
    val hasLocalChanges: Boolean = false,
    val hasPendingSync: Boolean = false,
    val updatedAt: String = ""
)

package com.alvolor.model

/**
 * A default instance reports no local changes and no pending sync.
 */
data class SyncState(
    val id: Int = 1,
    val lastSyncVersion: String = "",
    val hasLocalChanges: Boolean = false,
    val hasPendingSync: Boolean = false,
    val updatedAt: String = ""
)

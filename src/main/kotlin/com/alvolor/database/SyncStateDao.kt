/*
 * Reads and writes the single sync_state row with id 0. getSyncState returns null until that row
 * has been inserted, and updateSyncState changes nothing while the row is missing.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.SyncState

@Dao
interface SyncStateDao {

    @Query("SELECT * FROM sync_state WHERE id = 0")
    suspend fun getSyncState(): SyncState?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSyncState(state: SyncState)

    @Update
    suspend fun updateSyncState(state: SyncState)
}

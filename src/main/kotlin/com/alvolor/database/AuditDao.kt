/*
 * Reads, adds and trims audit_log rows. getRecent and prune both rank rows by their timestamp
 * text, so they agree on which entries count as newest. A keep of 0 deletes every row.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alvolor.model.AuditEntry

@Dao
interface AuditDao {
    /**
     * LIMIT 0 returns no rows, and SQLite treats a negative limit as having no bound.
     */
    @Query("SELECT * FROM audit_log ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<AuditEntry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: AuditEntry)

    /** Delete all but the most recent [keep] entries. */
    @Query("DELETE FROM audit_log WHERE id NOT IN (SELECT id FROM audit_log ORDER BY timestamp DESC LIMIT :keep)")
    suspend fun prune(keep: Int)
}

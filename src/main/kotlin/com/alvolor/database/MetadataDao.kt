/*
 * Reads and writes the single metadata row with id 0. getMetadata returns null until that row has
 * been inserted, and updateMetadata changes nothing while the row is missing.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Metadata

@Dao
interface MetadataDao {

    @Query("SELECT * FROM metadata WHERE id = 0")
    suspend fun getMetadata(): Metadata?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMetadata(metadata: Metadata)

    @Update
    suspend fun updateMetadata(metadata: Metadata)
}

/*
 * Room queries for the top-level property table. insertProperty resolves an id clash with REPLACE,
 * which deletes the old row before inserting. So when cascades are enforced, re-inserting an
 * existing property also removes its units, expenses and documents, along with everything under
 * them.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Property
import java.util.UUID

@Dao
interface PropertyDao {

    /**
     * SQLite's default BINARY collation is case-sensitive, so "Zeta" sorts before "alpha".
     */
    @Query("SELECT * FROM property ORDER BY name ASC")
    suspend fun getAllProperties(): List<Property>

    @Query("SELECT * FROM property WHERE id = :id")
    suspend fun getPropertyById(id: UUID): Property?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProperty(property: Property)

    @Update
    suspend fun updateProperty(property: Property)

    @Delete
    suspend fun deleteProperty(property: Property)

    /**
     * When cascades are enforced, this also empties every table that references property, directly
     * or through units and contracts.
     */
    @Query("DELETE FROM property")
    suspend fun clearAll()
}

/*
 * Room queries for unit rows under a property, sorted by name with case-sensitive ordering. A
 * unit's contracts depend on it through a cascading foreign key, while its expenses do not.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.PropertyUnit
import java.util.UUID

@Dao
interface UnitDao {

    @Query("SELECT * FROM unit WHERE idProperty = :propertyId ORDER BY unitName ASC")
    suspend fun getUnitsByProperty(propertyId: UUID): List<PropertyUnit>

    @Query("SELECT * FROM unit WHERE id = :id")
    suspend fun getUnitById(id: UUID): PropertyUnit?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUnit(unit: PropertyUnit)

    @Update
    suspend fun updateUnit(unit: PropertyUnit)

    @Delete
    suspend fun deleteUnit(unit: PropertyUnit)

    @Query("DELETE FROM unit")
    suspend fun clearAll()

    /**
     * When the cascade is enforced, this removes the contracts of these units and, through them,
     * their payments. Expenses tied to these units stay until deleteExpensesByUnit is called.
     */
    @Query("DELETE FROM unit WHERE idProperty = :propertyId")
    suspend fun deleteUnitsByProperty(propertyId: UUID)

    @Query("SELECT * FROM unit")
    suspend fun getAllUnits(): List<PropertyUnit>
}

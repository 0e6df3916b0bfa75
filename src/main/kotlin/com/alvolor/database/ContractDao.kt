/*
 * Room queries over the contract table, keyed by UUIDs that Converters turn into TEXT ids. Lookups
 * by unit return the latest start date first, compared as stored text.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Contract
import java.util.UUID

@Dao
interface ContractDao {

    @Query("SELECT * FROM contract WHERE idUnit = :unitId ORDER BY startDate DESC")
    suspend fun getContractsByUnit(unitId: UUID): List<Contract>

    @Query("SELECT * FROM contract WHERE id = :id")
    suspend fun getContractById(id: UUID): Contract?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContract(contract: Contract)

    @Update
    suspend fun updateContract(contract: Contract)

    @Delete
    suspend fun deleteContract(contract: Contract)

    @Query("DELETE FROM contract")
    suspend fun clearAll()

    @Query("SELECT * FROM contract")
    suspend fun getAllContracts(): List<Contract>

    /**
     * Room expands the list into one bound parameter per id, and an empty list matches no rows.
     * Very long lists can exceed SQLite's limit on bound parameters.
     */
    @Query("SELECT * FROM contract WHERE idUnit IN (:unitIds) ORDER BY startDate DESC")
    suspend fun getContractsByUnitIds(unitIds: List<UUID>): List<Contract>

    /**
     * When the ON DELETE CASCADE key from MIGRATION_4_5 is enforced, this also removes the
     * payments of these contracts. Documents tied to these contracts stay, because document has no
     * foreign key on idContract.
     */
    @Query("DELETE FROM contract WHERE idUnit IN (:unitIds)")
    suspend fun deleteContractsByUnitIds(unitIds: List<UUID>)
}

/*
 * Room queries for expense rows, which always name a property and may name a unit. Lists come back
 * with the latest date first, compared as stored text.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Expense
import java.util.UUID

@Dao
interface ExpenseDao {

    @Query("SELECT * FROM expense WHERE idProperty = :propertyId ORDER BY date DESC")
    suspend fun getExpensesByProperty(propertyId: UUID): List<Expense>

    /**
     * Expenses with a NULL idUnit never match here. They appear only in getExpensesByProperty.
     */
    @Query("SELECT * FROM expense WHERE idUnit = :unitId ORDER BY date DESC")
    suspend fun getExpensesByUnit(unitId: UUID): List<Expense>

    @Query("SELECT * FROM expense WHERE id = :id")
    suspend fun getExpenseById(id: UUID): Expense?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpense(expense: Expense)

    @Update
    suspend fun updateExpense(expense: Expense)

    @Delete
    suspend fun deleteExpense(expense: Expense)

    @Query("DELETE FROM expense")
    suspend fun clearAll()

    @Query("DELETE FROM expense WHERE idProperty = :propertyId")
    suspend fun deleteExpensesByProperty(propertyId: UUID)

    /**
     * The expense table has no foreign key on idUnit, so deleting a unit leaves its expenses
     * unless this is called.
     */
    @Query("DELETE FROM expense WHERE idUnit = :unitId")
    suspend fun deleteExpensesByUnit(unitId: UUID)

    @Query("SELECT * FROM expense")
    suspend fun getAllExpenses(): List<Expense>
}

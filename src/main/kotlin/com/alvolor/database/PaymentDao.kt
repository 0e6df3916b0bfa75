/*
 * Room queries for payment rows under a contract, listed with the latest date first as compared by
 * stored text. Deleting the contract also removes them when the cascade key from MIGRATION_4_5 is
 * enforced.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Payment
import java.util.UUID

@Dao
interface PaymentDao {

    @Query("SELECT * FROM payment WHERE idContract = :contractId ORDER BY date DESC")
    suspend fun getPaymentsByContract(contractId: UUID): List<Payment>

    @Query("SELECT * FROM payment WHERE id = :id")
    suspend fun getPaymentById(id: UUID): Payment?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayment(payment: Payment)

    @Update
    suspend fun updatePayment(payment: Payment)

    @Delete
    suspend fun deletePayment(payment: Payment)

    @Query("DELETE FROM payment")
    suspend fun clearAll()

    /**
     * Clears a contract's payments directly, without depending on the cascade being enforced.
     */
    @Query("DELETE FROM payment WHERE idContract = :contractId")
    suspend fun deletePaymentsByContract(contractId: UUID)

    @Query("SELECT * FROM payment")
    suspend fun getAllPayments(): List<Payment>
}

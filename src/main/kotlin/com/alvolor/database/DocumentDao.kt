/*
 * Room queries for document rows. Each row belongs to a property and may also point at a contract
 * or an expense. Only idProperty has a foreign key (ON DELETE CASCADE), so deleting a contract or
 * an expense leaves its documents in place. deleteDocumentsByContract and deleteDocumentsByExpense
 * clear those rows.
 */
package com.alvolor.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alvolor.model.Document
import java.util.UUID

@Dao
interface DocumentDao {

    @Query("SELECT * FROM document WHERE idProperty = :propertyId ORDER BY createdAt DESC")
    suspend fun getDocumentsByProperty(propertyId: UUID): List<Document>

    /**
     * idContract is nullable, and `=` never matches NULL, so documents without a contract are
     * reachable only through their property. The same holds for the expense lookup.
     */
    @Query("SELECT * FROM document WHERE idContract = :contractId ORDER BY createdAt DESC")
    suspend fun getDocumentsByContract(contractId: UUID): List<Document>

    @Query("SELECT * FROM document WHERE idExpense = :expenseId ORDER BY createdAt DESC")
    suspend fun getDocumentsByExpense(expenseId: UUID): List<Document>

    @Query("SELECT * FROM document WHERE id = :id")
    suspend fun getDocumentById(id: UUID): Document?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDocument(document: Document)

    @Update
    suspend fun updateDocument(document: Document)

    @Delete
    suspend fun deleteDocument(document: Document)

    @Query("DELETE FROM document")
    suspend fun clearAll()

    @Query("SELECT * FROM document")
    suspend fun getAllDocuments(): List<Document>

    @Query("DELETE FROM document WHERE idContract = :contractId")
    suspend fun deleteDocumentsByContract(contractId: UUID)

    @Query("DELETE FROM document WHERE idExpense = :expenseId")
    suspend fun deleteDocumentsByExpense(expenseId: UUID)

    /**
     * Removes the same rows that the cascade from deleting the property would remove, and it works
     * whether or not foreign keys are enforced.
     */
    @Query("DELETE FROM document WHERE idProperty = :propertyId")
    suspend fun deleteDocumentsByProperty(propertyId: UUID)
}

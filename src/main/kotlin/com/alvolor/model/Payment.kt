/*
 * Room entity for an amount recorded against a contract on a given date, with optional notes.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting the contract also deletes its payments.
 */
@Entity(
    tableName = "payment",
    foreignKeys = [ForeignKey(entity = Contract::class, parentColumns = ["id"], childColumns = ["idContract"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("idContract")]
)
data class Payment(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val idContract: UUID,
    val amount: Double,
    val date: String,
    val notes: String? = null
)

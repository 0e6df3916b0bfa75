/*
 * Room entity for one spending item against a property, with an optional unit, a category and
 * optional notes.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only idProperty is a foreign key, so deleting the property also deletes its expenses.
 */
@Entity(
    tableName = "expense",
    foreignKeys = [ForeignKey(entity = Property::class, parentColumns = ["id"], childColumns = ["idProperty"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("idProperty")]
)
data class Expense(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val idUnit: UUID? = null,
    val date: String,
    val amount: Double,
    val category: ExpenseCategory,
    val notes: String? = null
)

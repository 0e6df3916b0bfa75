/*
 * Room entity for a file record under a property, optionally tied to a contract or expense, with
 * an optional local path.
 */
package com.alvolor.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only idProperty is constrained, and rows are deleted along with their property.
 */
@Entity(
    tableName = "document",
    foreignKeys = [ForeignKey(entity = Property::class, parentColumns = ["id"], childColumns = ["idProperty"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("idProperty")]
)
data class Document(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val idContract: UUID? = null,
    val idExpense: UUID? = null,
    val driveFileId: String,
    val fileName: String,
    val mimeType: String,
    val createdAt: String,
    val localPath: String? = null
)
